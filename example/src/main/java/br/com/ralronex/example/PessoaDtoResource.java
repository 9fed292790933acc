/*
 * Exposes Pessoa under /api/pessoas-dto through BaseResourceDTO, which exchanges PessoaDTO instead
 * of the entity. Each method re-declares a base method only to attach its HTTP mapping and
 * parameter binding, then delegates to super with the same arguments, so the behaviour stays in
 * the base class.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.web.rest.BaseResourceDTO;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/api/pessoas-dto")
public class PessoaDtoResource extends BaseResourceDTO<Pessoa, Long, PessoaDTO> {

	@Override
	@GetMapping("/{id}")
	public ResponseEntity<PessoaDTO> findOne(@PathVariable("id") Long id) {
		return super.findOne(id);
	}

	/**
	 * Besides the body, POST receives the authenticated user, a URI builder and the servlet
	 * request, all passed to the base method as they are.
	 */
	@Override
	@PostMapping
	public ResponseEntity<PessoaDTO> save(@RequestBody PessoaDTO dto, Authentication authentication,
			UriComponentsBuilder builder, HttpServletRequest request) {
		return super.save(dto, authentication, builder, request);
	}

	/**
	 * PUT binds the id from the path separately from the id inside the body; both are handed to
	 * the base method.
	 */
	@Override
	@PutMapping("/{id}")
	public ResponseEntity<PessoaDTO> update(@RequestBody PessoaDTO dto, @PathVariable("id") Long id,
			Authentication authentication) {
		return super.update(dto, id, authentication);
	}

	@Override
	@DeleteMapping("/{id}")
	public ResponseEntity<Void> remove(@PathVariable("id") Long id) {
		return super.remove(id);
	}
}

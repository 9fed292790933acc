/*
 * Serves Pessoa as entity JSON under /api/pessoas; this class declares no endpoints of its own and
 * takes them all from CrudResource.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.resource.support.CrudResource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pessoas")
public class PessoaResource extends CrudResource<Pessoa, Long> {
}

/*
 * Spring Data repository for Pessoa keyed by Long, with the save, delete and paged read methods of
 * CrudRepository.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.repository.support.CrudRepository;

public interface PessoaRepository extends CrudRepository<Pessoa, Long> {
}

/*
 * Provides read access to one entity type through an injected repository and EntityManager, with
 * all methods in a read-only transaction. RSQL filters are combined with an optional default
 * filter from defaultSearchFilter and turned into Spring Data specifications by RsqlUtils; a blank
 * result falls back to unfiltered queries. Lookups by id switch to a specification query when a
 * configured Hibernate filter is enabled on the current session.
 */
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.core.rsql.RsqlMapper;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.utils.ReflectionUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Serviço básico para consultar uma entidade.
 *
 */
@Transactional(readOnly = true)
public class ReadOnlyService<T extends EloEntity<K>, K extends Serializable> {

  @Autowired
  private ReadOnlyRepository<T, K> repository;
  @PersistenceContext
  private EntityManager em;
  /**
   * Name of a Hibernate filter taken from ralronex.entidadeFilter; null when the property is not
   * set, which keeps findOne on the plain repository lookup.
   */
  @Value("${ralronex.entidadeFilter:#{null}}")
  private String nomeFiltro;

  private final transient Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Entity class resolved reflectively from the concrete service class; RSQL specifications are
   * built against it.
   */
  private final Class<T> typeOfEntity = ReflectionUtils.getClassParameterizedType(getClass());

  public EntityManager getEm() {
    return em;
  }

  public void setEm(EntityManager em) {
    this.em = em;
  }

  public Logger getLog() {
    return log;
  }

  public ReadOnlyRepository<T, K> getRepository() {
    return repository;
  }

  public void setRepository(ReadOnlyRepository<T, K> repository) {
    this.repository = repository;
  }

  public Page<T> findAll(Pageable pageable) {
    return repository.findAll(pageable);
  }

  public Page<T> findAll(Specification<T> specification, Pageable pageable) {
    return repository.findAll(specification, pageable);
  }

  public T findOne(K id) {
    // Hibernate filters apply to queries but not to loads by identifier, so while the named filter
    // is enabled the id is looked up through an RSQL query instead, returning null when no row
    // matches.
    if (Objects.nonNull(nomeFiltro)) {
      Session session = (Session) em.getDelegate();
      if (Objects.nonNull(session.getEnabledFilter(nomeFiltro))) {
        Specification<T> spec = RsqlUtils
            .createSpecFrom(em, typeOfEntity, "id == " + id);
        return repository.findOne(spec).orElse(null);
      }
    }
    return repository.findOne(id);
  }

  public Optional<T> findById(K id) {
    return Optional.ofNullable(findOne(id));
  }

  public List<T> findAll(Specification<T> specification) {
    return repository.findAll(specification);
  }

  public Long count(String rsqlFilter) {
    String rsqlFilterBuilded = this.buildRsqlFilter(rsqlFilter);
    // A blank combined filter passes a null specification, which counts every row.
    if (StringUtils.isBlank(rsqlFilterBuilded)) {
      return repository.count(null);
    } else {
      Specification<T> specification = createSpecification(Optional.empty(), rsqlFilterBuilded);
      return repository.count(specification);
    }
  }

  public Page<T> findByRsql(String rsqlFilter, Pageable pageable) {
    return findByRsql(rsqlFilter, pageable, Optional.empty());
  }

  public Page<T> findByRsql(String rsqlFilter, Pageable pageable, Optional<RsqlMapper> rsqlMapper) {
    String rsqlFilterBuilded = buildRsqlFilter(rsqlFilter);
    if (StringUtils.isBlank(rsqlFilterBuilded)) {
      return findAll(pageable);
    } else {
      Specification<T> specification = createSpecification(rsqlMapper, rsqlFilterBuilded);
      return findAll(specification, pageable);
    }
  }

  /**
   * Método para criar uma Specification do spring data a partir de um filtro rsql.
   */
  public Specification<T> createSpecification(
      Optional<RsqlMapper> rsqlMapper,
      String rsqlFilter) {
    return RsqlUtils.createSpecFrom(em, typeOfEntity,
        rsqlFilter, rsqlMapper);
  }

  /**
   * Primeiro busca defaultSearchFilter, se existir agrega ao parametro rsqlFilter.
   */
  protected String buildRsqlFilter(String rsqlFilter) {
    // For default filter active==true and input name==x the result is (active==true) and followed
    // by RsqlUtils.group of the input; with only one of them, that one is returned unchanged, and
    // with neither the empty string, which callers treat as no filter.
    StringBuilder builder = new StringBuilder();
    Optional<String> defaultSearchFilter = defaultSearchFilter();
    if (defaultSearchFilter.isPresent()) {
      builder.append(defaultSearchFilter.get());
    }
    if (!StringUtils.isBlank(rsqlFilter)) {
      if (defaultSearchFilter.isPresent()) {
        builder.insert(0, "(").append(") and ").append(RsqlUtils.group(rsqlFilter));
      } else {
        builder.append(rsqlFilter);
      }
    }
    return builder.toString();
  }

  /**
   * Empty here; overriding it adds a filter that count and findByRsql combine with every request.
   */
  public Optional<String> defaultSearchFilter() {
    return Optional.empty();
  }

  @PostConstruct
  public void afterPropertiesSet() {
    Assert.notNull(em, "EntityManager não foi definido.");
  }

}

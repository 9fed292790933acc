/*
 * Generic REST base that exposes an entity E, keyed by K, as a DTO D: the injected CrudService
 * loads and persists entities, and the DTOConverter maps between E and D in both directions.
 * Search endpoints build an RSQL filter from the optional search parameter plus the subclass hook
 * defaultSearchFilter, and translate DTO sort properties to entity paths when an RsqlMapper bean
 * exists. Dependencies are injected into fields, and afterPropertiesSet checks service and
 * converter. Only model, template, report and findAll carry request mappings here; findOne, save,
 * update and remove are public methods without mapping annotations.
 */
package br.com.ralronex.core.web.rest;

import br.com.ralronex.core.config.RalronexProperties;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.RsqlMapper;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.core.utils.ReflectionUtils;
import br.com.ralronex.core.utils.web.HeaderUtil;
import br.com.ralronex.core.validation.CustomValidator;
import br.com.ralronex.core.web.rest.dto.DTOConverter;
import br.com.ralronex.core.web.ui.ReportViewData;
import br.com.ralronex.core.web.ui.ReportViewModel;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class BaseResourceDTO<E extends EloEntity<K>, K extends Serializable, D> implements InitializingBean {

    private static final String NOT_FOUND_MESSAGE = "Registro não encontrado.";

    /**
     * Resolves the DTO class from the third type parameter (index 2) of the concrete subclass.
     * Field initializers run in textual order, so this must stay above metaModel, which reads
     * typeOfDto.
     */
    private final Class<D> typeOfDto = ReflectionUtils.getClassParameterizedType(getClass(), 2);

    private final Class<E> typeOfEntity = ReflectionUtils.getClassParameterizedType(getClass());

    private final MetaModel metaModel = MetaModelLoader.newMetaModel(typeOfDto);

    @Autowired
    private CrudService<E, K> service;

    @Autowired
    private DTOConverter<E, D> converter;

    @Autowired
    private RalronexProperties ralronexProperties;

    @Autowired
    private Optional<RsqlMapper> rsqlMapper;

    /**
     * Optional injection: the list stays null when no CustomValidator<D> beans exist, which is why
     * initBinder checks for null.
     */
    @Autowired(required = false)
    private List<CustomValidator<D>> customValidator;

    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        if (customValidator != null) {
            customValidator.forEach(validator -> binder.addValidators(validator));
        }
    }

    /**
     * Runs after field injection, so a subclass with no matching service or converter bean fails
     * at startup instead of on the first request.
     */
    @Override
    public void afterPropertiesSet() {
        Objects.requireNonNull(service, "O serviço não pode ser nulo");
        Objects.requireNonNull(converter, "O converter não pode ser nulo");
    }

    @GetMapping("/model")
    public ResponseEntity<MetaModel> model(@RequestParam("path") Optional<String> path) {

        // With a path, returns only the metamodel node at that path; otherwise it returns the
        // whole DTO metamodel.
        if (path.isPresent()) {
            return ResponseEntity.ok(metaModel.byPath(path.get()));
        } else {
            return ResponseEntity.ok(metaModel);
        }
    }

    @GetMapping("/template")
    public ResponseEntity<D> template(@AuthenticationPrincipal Authentication authentication) {

        E entity = getService().initializeTemplate(authentication);
        return ResponseEntity.ok(converter.to(entity));
    }

    @GetMapping(value = "/report", params = "fields")
    public ReportViewModel searchReport(@RequestParam(value = "search", required = false) Optional<String> search,
            @RequestParam(value = "fields") String fields, HttpServletRequest request) {

        // Reports read only the first page, sized by the configured maximum record count, so
        // matching rows beyond that limit are left out of the report.
        PageRequest pageRequest = PageRequest.of(0, ralronexProperties.getReport().getMaximoRegistros().intValue());

        Page<D> resultData = getService()
                .findByRsql(buildFilter(search, request), pageRequest, rsqlMapper)
                .map(converter::to);

        // Builds the report from the DTO metamodel, the requested field list capped by the
        // configured maximum column count, and the converted rows.
        ReportViewData reportViewData = ReportViewData
                .builder(metaModel)
                .withFields(fields, ralronexProperties.getReport().getMaximoColunas())
                .withItems(resultData.getContent())
                .build();

        return reportViewData.toReportModelAndView();
    }

    @GetMapping
    public ResponseEntity<Page<D>> findAll(@RequestParam(value = "search", required = false) Optional<String> search, Pageable pageable, HttpServletRequest request) {

        // Sort properties arrive in DTO terms and are translated before the entity query runs.
        Pageable newPageable = pageableDtoToEntity(pageable);
        String filtro = buildFilter(search, request);
        Page<E> pageResult = service.findByRsql(filtro, newPageable, rsqlMapper);
        Page<D> dto = pageResult.map(converter::to);

        return ResponseEntity.ok(dto);
    }

    public Pageable pageableDtoToEntity(Pageable pageable) {

        Pageable newPageable = pageable;

        // Without a mapper, or with a null sort, the pageable is returned unchanged.
        if (rsqlMapper.isPresent() && Objects.nonNull(pageable.getSort())) {

            Sort newSort = null;

            // Each order keeps its direction and is chained with and(), so priority is preserved;
            // for example, sorts on a then b give translate(a) followed by translate(b). An empty
            // sort skips the loop and returns the original pageable.
            for (Sort.Order o : pageable.getSort()) {
                Sort orderSort = Sort.by(o.getDirection(), rsqlMapper.get().translate(o.getProperty(), typeOfEntity));
                newSort = newSort == null ? orderSort : newSort.and(orderSort);
                // Rebuilt on every pass; only the value from the last pass, which holds all the
                // orders, is returned.
                newPageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), newSort);
            }
        }

        return newPageable;
    }

    /**
     * Combines the filters as follows: default "x==1" with search "y==2" gives "(x==1) and " plus
     * RsqlUtils.group("y==2"). Either filter alone is used as is, and with neither the result is
     * an empty string.
     */
    private String buildFilter(Optional<String> search, HttpServletRequest request) {

        Optional<String> defaultSearchFilter = defaultSearchFilter(request);
        StringBuilder builder = new StringBuilder();

        if (defaultSearchFilter.isPresent()) {
            builder.append(defaultSearchFilter.get());
        }

        if (search.isPresent()) {
            if (defaultSearchFilter.isPresent()) {
                // Inserting at index 0 wraps the default filter already in the builder in
                // parentheses before the search group is appended.
                builder.insert(0, "(").append(") and ").append(RsqlUtils.group(search.get()));
            } else {
                builder.append(search.get());
            }
        }

        return builder.toString();
    }

    public ResponseEntity<D> findOne(K id) {

        E entity = getService().findOne(id);

        if (Objects.isNull(entity)) {
            throw RestException.notFound(NOT_FOUND_MESSAGE);
        }
        return ResponseEntity.ok(converter.to(entity));
    }

    public ResponseEntity<D> save(D dto, Authentication authentication, UriComponentsBuilder builder, HttpServletRequest request) {

        // The DTO is applied on top of a template initialized for the authenticated user, so
        // fields the DTO leaves unset keep the template values.
        E existing = getService().initializeTemplate(authentication);
        E entity = converter.from(dto, existing);

        // A client-supplied id that already exists yields a conflict instead of overwriting; a
        // null id or an unused id continues to the save.
        if (entity.getId() != null) {
            E findOne = service.findOne(entity.getId());
            if (findOne != null) {
                throw RestException.conflict();
            }
        }

        E saved = service.save(entity, authentication);

        // The Location header appends the saved id to the request path; for a request to /items
        // with saved id 7, it points to /items/7.
        URI uriLocation = builder
                .replacePath(request.getRequestURI() + "/{id}")
                .buildAndExpand(saved.getId())
                .toUri();

        return ResponseEntity.created(uriLocation).body(converter.to(saved));
    }

    public ResponseEntity<D> update(D dto, K id, Authentication authentication) {

        // The existing entity is loaded first so the converter merges the DTO into it; an unknown
        // id fails with not found before any conversion.
        E existing = getService().findOne(id);

        if (Objects.isNull(existing)) {
            throw RestException.notFound(NOT_FOUND_MESSAGE);
        }

        E entity = getConverter().from(dto, existing);

        E saved = getService().save(entity, authentication);
        return ResponseEntity.ok(getConverter().to(saved));
    }

    public ResponseEntity<Void> remove(K id) {

        E entity = getService().findOne(id);

        if (entity == null) {
            throw RestException.notFound(NOT_FOUND_MESSAGE);
        }

        // Deletes through the service's repository directly, after the existence check above.
        getService().getCrudRepository().delete(entity);

        return ResponseEntity.ok().build();
    }

    protected List<D> collectionToDTO(List<E> items) {
        return items.stream().map(getConverter()::to).collect(Collectors.toList());
    }

    /**
     * PDF headers and the content length are set before the body bytes are written to the response
     * stream.
     */
    protected void writePdfToResponse(HttpServletResponse response, byte[] arquivo, String fileName) throws IOException {
        HeaderUtil.addPdfHeadersToResponse(response, fileName);
        response.setContentLength(arquivo.length);
        response.getOutputStream().write(arquivo);
    }

    /**
     * Hook that subclasses override to add a filter; buildFilter ANDs it with the client search.
     */
    protected Optional<String> defaultSearchFilter(HttpServletRequest request) {
        return Optional.empty();
    }

    public DTOConverter<E, D> getConverter() {
        return converter;
    }

    public void setConverter(DTOConverter<E, D> converter) {
        this.converter = converter;
    }

    public Class<E> getTypeOfEntity() {
        return typeOfEntity;
    }

    public MetaModel getMetaModel() {
        return metaModel;
    }

    public void setService(CrudService<E, K> service) {
        this.service = service;
    }

    public CrudService<E, K> getService() {
        return service;
    }

    public Optional<RsqlMapper> getRsqlMapper() {
        return rsqlMapper;
    }
}

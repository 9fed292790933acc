package br.com.ralronex.core.exception;

import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.validation.EloViolation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import feign.FeignException;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.util.HtmlUtils;

/**
 * Handler para capturar as exceções padronizadas para informar ao usuário
 */
@ControllerAdvice(basePackages = { "br.com.ralronex", "br.com.test.ralronex" })
public class GlobalControllerExceptionHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(GlobalControllerExceptionHandler.class);

	public static final String HEADER_EXCEPTION_HANDLED = "X-Elo-Exception";

	public static final String HEADER_EXCEPTION_DELPHI = "X-Elo-Delphi-Exception";

	public static final String HEADER_EXCEPTION_APP_NAME = "X-Elo-AppName-Exception";

	private final MessageSource messageSource;

	private final String applicationName;
	
	private final Optional<ObjectMapper> objectMapper;

	@Autowired
	public GlobalControllerExceptionHandler(MessageSource messageSource,
			@Value("${spring.application.name:juggernaut}") String applicationName,
			Optional<ObjectMapper> objectMapper) {
		this.messageSource = messageSource;
		this.applicationName = applicationName;
		this.objectMapper = objectMapper;
	}

	/**
	 * Trata as exceções de validação e monta as mensagens que serão apresentadas
	 * na tela para o usuário
	 *
	 * @param ex
	 *            Exception ocorrida durante a validação, usado para obter o valor
	 *            do field e exibir em detalhes da resposta
	 * @return Resposta contendo o payload com os detalhes dos erros de validação
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	ResponseEntity<ErrorMessage> handleMethodArgumentNotValidException(HttpServletRequest request,
			MethodArgumentNotValidException ex) {
		ResponseEntity<ErrorMessage> response = createErrorMessage(ex, HttpStatus.BAD_REQUEST,
				request.getRequestURI());
		// Replaces any violations with ones built from the field errors of the failed @Valid
		// argument.
		response.getBody().setViolations(extractViolations(ex.getBindingResult()));
		return response;
	}

	/**
	 * Trata as exceções de validação
	 *
	 * @param request
	 * @param ex
	 *            Exception ocorrida durante a validação, usado para obter o valor
	 *            do field e exibir em detalhes da resposta
	 * @return Resposta contendo o payload com os detalhes dos erros de validação
	 */

	@ExceptionHandler(BindException.class)
	ResponseEntity<ErrorMessage> handleBindException(HttpServletRequest request, BindException ex) {
		ResponseEntity<ErrorMessage> response = createErrorMessage(ex, HttpStatus.BAD_REQUEST,
				request.getRequestURI());
		response.getBody().setViolations(extractViolations(ex.getBindingResult()));
		return response;
	}

	/**
	 * Trata as exceções do FeignClient 
	 * e retorna a resposta no formato esperado
	 */

	@ExceptionHandler(FeignException.class)
	public ResponseEntity<ErrorMessage> handleFeignException(HttpServletRequest request, FeignException ex) {
		// The mapper is optional so the handler still works without Jackson; then Feign errors are
		// never unwrapped.
		if (objectMapper.isPresent()) {
			try {
				// indexOf must be greater than zero, so a message that starts with "content:" or
				// lacks it skips conversion and falls through to the generic response.
				int indexOfContent = ex.getMessage().indexOf("content:");
				if (indexOfContent > 0) {
					// Takes everything after the marker as the JSON body, e.g. "status 400 ...
					// content:{...}" yields "{...}"; every occurrence of the marker is removed,
					// not just the first.
					String content = ex.getMessage().substring(indexOfContent).replace("content:", "");
					// Any parse failure lands in the catch below, is logged, and the original
					// FeignException is answered instead.
					IllegalArgumentException illegalArgumentException =
							objectMapper.get().readValue(content, new TypeReference<IllegalArgumentException>() {});
					return createErrorMessage(illegalArgumentException, HttpStatus.BAD_REQUEST,
							request.getRequestURI());
				}
			} catch (Exception e) {
				LOG.error("FeignException Exception Handler", e);
			}
		} else {
			LOG.warn("Object mapper não encontrado para tratar as exceções do feign");
		}
		// Não houve conversão
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}
	
	/**
	 * Trata as exceções de validação customizada
	 *
	 * @param request
	 * @param ex
	 *            Exception ocorrida durante a validação, usado para obter o valor
	 *            do field e exibir em detalhes da resposta
	 * @return Resposta contendo o payload com os detalhes dos erros de validação
	 */

	@ExceptionHandler(EloValidationException.class)
	ResponseEntity<ErrorMessage> handleCustomValidation(HttpServletRequest request, EloValidationException ex) {
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}
	
	/**
     * Recebe uma IllegalArgumentException e transforma em uma resposta
     *
     * @param request Requisição realizada
     * @param ex      Exception gerada
     * @return Resposta criada
     */
    @ExceptionHandler(IllegalArgumentException.class)
    ResponseEntity<ErrorMessage> handleIllegalArgumentException(HttpServletRequest request,
                                                                IllegalArgumentException ex) {
        return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
    }

	/**
	 * Tratando os erros do Spring Security e passando o status e a mensagem
	 * esperada
	 *
	 * @param request
	 * @param ex
	 *            Exception ocorrida durante a autenticação, usada para compor a
	 *            resposta a ser retornada
	 * @return Resposta contendo o payload com os detalhes do erro
	 */
	@ExceptionHandler(AuthenticationException.class)
	ResponseEntity<ErrorMessage> handleAuthenticationException(HttpServletRequest request,
			AuthenticationException ex) {
		return createErrorMessage(ex, HttpStatus.UNAUTHORIZED, request.getRequestURI());
	}

	/**
	 * Monta os dados de um ResponseEntity de acordo com o padrão estabelecido para
	 * criar o objeto Javascript que será retornado na API
	 *
	 * @param ex
	 *            Exception ocorrida durante a manipulação na API
	 * @param status
	 *            Status
	 * @return Resposta JS
	 */
	private ResponseEntity<ErrorMessage> createErrorMessage(Exception ex, HttpStatus status, String requestURI) {
		return createErrorMessage(ex, status, requestURI, new HttpHeaders());
	}

	private ResponseEntity<ErrorMessage> createErrorMessage(Exception ex, HttpStatus status, String requestURI,
			HttpHeaders headers) {
		LOG.error("Exception Handler", ex);
		ErrorMessage errorMessage = new ErrorMessage(ex, status, requestURI);
		// Only custom validation exceptions bring their own violations; for bind errors the
		// callers set violations after this returns, overwriting any set here.
		if (ex instanceof EloValidationException) {
			EloValidationException eloValidationException = (EloValidationException) ex;
			errorMessage.setViolations(eloValidationException.getViolations());
		}
		// Every handled error carries these two headers; the per-exception headers are added last
		// and can replace them.
		return ResponseEntity.status(status).header(HEADER_EXCEPTION_HANDLED, "true")
				.header(HEADER_EXCEPTION_APP_NAME, this.applicationName).headers(headers).body(errorMessage);
	}

	@ExceptionHandler(RestException.class)
	ResponseEntity<ErrorMessage> handleExceptionNotFound(RestException ex, HttpServletRequest request) {
		// Status and extra headers come from the exception itself, so a RestException fully
		// controls the response line.
		return createErrorMessage(ex, ex.getStatus(), request.getRequestURI(), ex.getHeaders());
	}
	
    /**
     * Recebe uma AccessDeniedException e transforma em uma resposta formatada
     * 
     * @param ex
     *            Exception recebida
     * @param request
     *            Requisicao original
     * @return Resposta formatada
     */
    @ExceptionHandler(AccessDeniedException.class)
    ResponseEntity<ErrorMessage> handleAccessDeniedException(AccessDeniedException ex, HttpServletRequest request) {
        return createErrorMessage(ex, HttpStatus.FORBIDDEN, request.getRequestURI());
    }

	// With no exception type given, this handler takes any exception not matched by a more
	// specific handler in this advice.
	@ExceptionHandler
	ResponseEntity<ErrorMessage> handleException(Exception ex, HttpServletRequest request) {
		// The translated exception is what is logged and sent in the body.
		Exception translated = ExceptionTranslation.translateIfNecessary(ex);
		HttpStatus statusCode = HttpStatus.INTERNAL_SERVER_ERROR;
		// The status comes from @ResponseStatus on the original exception class, not on the
		// translated one, so translation never changes the status code.
		ResponseStatus responseStatus = AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
		if(responseStatus != null){
			statusCode = responseStatus.code();
		}
		return createErrorMessage(translated, statusCode, request.getRequestURI());
	}

	// Answers with an HTML fragment instead of an ErrorMessage, and without the X-Elo headers.
	@ExceptionHandler(FileNotFoundException.class)
	public @ResponseBody ResponseEntity<String> fileNotFound(FileNotFoundException e) {
		StringBuilder content = new StringBuilder();
		// The message is HTML-escaped before going into the page; a null message becomes the text
		// "null" through String.valueOf.
		content.append("<h1>").append(HtmlUtils.htmlEscape(String.valueOf(e.getMessage()))).append("</h1>");

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.TEXT_HTML);

		return new ResponseEntity<>(content.toString(), responseHeaders, HttpStatus.NOT_FOUND);
	}

	/**
	 * Recebe o BindingResult e extrai todas as mensagens de erro retornando em uma
	 * lista de objetos no formato da classe EloViolation.
	 *
	 * @param bindingResult
	 *            Spring Binding
	 * @return Lista contendo as violations para anexar ao payload
	 */
	private List<EloViolation> extractViolations(BindingResult bindingResult) {
		List<EloViolation> result = Lists.newArrayList();
		for (FieldError fieldError : bindingResult.getFieldErrors()) {
			// The class of the bound object is used for each field's caption and recorded in the
			// violation.
			Class<?> clazz = bindingResult.getTarget().getClass();
			// Obtendo o Caption do field
			String caption = fieldError.getField();
			try {
				caption = MetaModelLoader.newMetaModel(clazz).getCaption(fieldError.getField());
			} catch (IllegalArgumentException e) {
				LOG.debug("Error get caption for class " + clazz.getName(), e);
			}
			result.add(new EloViolation(
					resolveLocalizedErrorMessage(fieldError),
					caption,
					fieldError.getField(),
					clazz));
		}
		return result;
	}

	/**
	 * Consulta a mensagem traduzida para o field de acordo com o Locale ativo.
	 *
	 * @param fieldError
	 *            Field
	 * @return Mensagem traduzida se houver, conforme o Locale
	 */
	private String resolveLocalizedErrorMessage(FieldError fieldError) {
		// Uses the locale of the current request thread, so messages follow the caller's language.
		Locale currentLocale = LocaleContextHolder.getLocale();
		return messageSource.getMessage(fieldError, currentLocale);
	}

}

package br.com.ralronex.core.validation;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.MessageInterpolator;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.internal.engine.MessageInterpolatorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class quer executa todas as validações definidas na classe {@link EloValidator} e
 * {@link EloValidatorRegister}
 *
 */
@Component
public class EloValidatorExecutor {

	/**
	 * Keyed by register. HashMap iteration order is unspecified, so the custom validators matched
	 * for one call run in no fixed order.
	 */
	private final Map<EloValidatorRegister<?>, EloValidator<?>> map = new HashMap<>();
	private final transient Logger log = LoggerFactory.getLogger(getClass());

	private final ValidatorFactory validatorFactory;

	@Autowired
	public EloValidatorExecutor(ValidatorFactory validatorFactory) {
		this.validatorFactory = validatorFactory;
	}

	/**
	 * Executa a validação usando o {@link ValidatorFactory} e os {@link EloValidator} registados no
	 * {@link EloValidatorExecutor}}
	 * 
	 * @param entity Entidade a ser validada.
	 * @return Listas de erros encontrados na validação.
	 */
	public <T> List<EloViolation> validate(T entity) {

		// A new Validator is built on every call so that its message interpolator can capture this
		// particular entity.
		Validator validator = getValidator(entity);
		Set<ConstraintViolation<T>> constraintViolations = validator.validate(entity);

		List<EloViolation> listViolations = new ArrayList<>();

		// Bean Validation violations always come before those of the registered validators in the
		// returned list.
		if (!constraintViolations.isEmpty()) {
			listViolations.addAll(EloValidatorExecutor.getViolations(constraintViolations));
		}

		List<EloValidator<T>> listValidators = new ArrayList<>();

		// A null field name is passed, so only registers that accept a whole-entity call with no
		// field match here.
		map.forEach((k, v) -> listValidators.addAll(getAllAcceptValidators(entity.getClass(), null, k, v)));

		listValidators.forEach(i -> listViolations.addAll(i.valid(entity)));

		return listViolations;
	}

	private <T> Validator getValidator(T entity) {
		// This wraps the factory's own interpolator and adds an "entity" expression variable, so
		// message templates can refer to the object being validated.
		return validatorFactory.usingContext().messageInterpolator(new MessageInterpolator() {

			@Override
			public String interpolate(String messageTemplate, Context context, Locale locale) {

				// The cast needs Hibernate Validator's context type. Another provider's context
				// would throw ClassCastException here.
				MessageInterpolatorContext messageInterpolatorContext = (MessageInterpolatorContext) context;
				Map<String, Object> expressionVariables = new HashMap<>();
				expressionVariables.put("entity", entity);

				MessageInterpolatorContext messageNew = new MessageInterpolatorContext(
						messageInterpolatorContext.getConstraintDescriptor(), messageInterpolatorContext.getValidatedValue(),
						messageInterpolatorContext.getRootBeanType(), messageInterpolatorContext.getMessageParameters(),
						expressionVariables);

				// This delegates to the factory's interpolator, not to this wrapper, so it does
				// not recurse.
				return validatorFactory.getMessageInterpolator().interpolate(messageTemplate, messageNew, locale);
			}

			@Override
			public String interpolate(String messageTemplate, Context context) {
				// Without an explicit locale, the JVM default locale is used.
				return interpolate(messageTemplate, context, Locale.getDefault());
			}
		}).getValidator();
	}

	/**
	 * Captura todas as violações encontradas por bean validation.
	 * 
	 * @param violations lista de Exceções lançadas pelo Bean Validation.
	 */
	public static <T> List<EloViolation> getViolations(Set<ConstraintViolation<T>> violations) {

		// The result is immutable. Callers that need to add to it must copy it, as validate does
		// with addAll.
		final ImmutableList.Builder<EloViolation> builder = ImmutableList.builder();

		for (final ConstraintViolation<T> violation : violations) {

			// A metamodel is built for each violation so the error can carry the field's caption,
			// not only its path.
			MetaModel metaModel = MetaModelLoader.newMetaModel(violation.getRootBeanClass());
			String fieldCaption = metaModel.getCaption(violation.getPropertyPath().toString());

			builder.add(new EloViolation(violation.getMessage(), fieldCaption, violation.getPropertyPath().toString(),
					violation.getRootBeanClass()));
		}

		return builder.build();
	}

	/**
	 * Executa a validação usando o {@link ValidatorFactory} e os {@link EloValidator} registados no
	 * {@link EloValidatorExecutor}}
	 * 
	 * @param root      Entidade do nível superior, não é a entidade em si.
	 * @param child     Entidade a ser validada.
	 * @param fieldName Atributo do pai onde a entidade está contida.
	 * @return Listas de erros encontrados na validação.
	 */
	public <T, C> List<EloViolation> validateChild(T root, C child, String fieldName) {

		// The child goes through the full validate, with its own class and a null field name. The
		// field-specific validators below run on the root instead.
		List<EloViolation> listJPAviolations = validate(child);
		List<EloViolation> listOthersViolations = new ArrayList<>();

		listOthersViolations.addAll(listJPAviolations); // add bean validations erros caso existam.

		List<EloValidator<T>> listValidators = new ArrayList<>();

		map.forEach((k, v) -> listValidators.addAll(getAllAcceptValidators(root.getClass(), fieldName, k, v)));

		// Matching validators receive the root, not the child, so they can check the child against
		// its parent.
		listValidators.forEach(i -> listOthersViolations.addAll(i.valid(root)));

		return listOthersViolations;
	}

	/**
	 * Compare se um registrador de validador aceita qualquer alteração na classe e nome do atributo.
	 * 
	 * @param clazz     Classe da entidade que sofreu alteração.
	 * @param fieldName Nome do atributo que sofreu alteração.
	 * @param register  Registrador de validador que contém informação da classe e
	 *                  atributo que permite a execução da validação.
	 * @param validator Validador que será invocado caso o {@code register} aceite o
	 *                  nome da classe e do atributo modificado.
	 * @return A lista de validações encontrada ou mesmo vazia caso nenhuma
	 *         validação seja encontrada.
	 */
	private <T> List<EloValidator<T>> getAllAcceptValidators(Class<?> clazz, String fieldName,
			EloValidatorRegister<?> register, EloValidator<?> validator) {

		List<EloValidator<T>> list = new ArrayList<>();

		if (register.accept(clazz, fieldName)) {

			// This unchecked cast holds because registerValidator only pairs a register for
			// Class<T> with an EloValidator<T>.
			list.add((EloValidator<T>) validator);
		}

		// Each call checks one register, so the list holds at most one validator.
		if (!list.isEmpty()) {
			log.debug(String.format("Found %d validator for class '%s' and fieldName '%s'", list.size(),
					clazz.getSimpleName(), fieldName));
		}

		return list;
	}

	/**
	 * Registra um {@link EloValidator} em uma Classe e Atributo da entidade.
	 * 
	 * @param clazzEntity  Classe que será avaliada na validação.
	 * @param fieldName    nome do atributo que terá a atual modificação avaliada.
	 * @param eloValidator Validador que realiza a validação.
	 */
	public <T> void registerValidator(Class<T> clazzEntity, String fieldName, EloValidator<T> eloValidator) {
		// Validators must be registered before validate is called. Validations already running do
		// not see later registrations.
		map.put(new EloValidatorRegister<>(clazzEntity, fieldName), eloValidator);
	}
}

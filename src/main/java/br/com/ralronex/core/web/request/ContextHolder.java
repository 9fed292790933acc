package br.com.ralronex.core.web.request;

import br.com.ralronex.core.enumerable.common.ModuloEnum;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Manter de forma centralizada os parâmetros recuperados de forma global, como os headers do
 * cabeçalho.
 * 
 *
 */
public final class ContextHolder {

    private static final Logger LOG = LoggerFactory.getLogger(ContextHolder.class);

    /**
     * Chave para o header Entidade.
     */
    public static final String ENTIDADE_KEY = "ENTIDADE";

    public static final String ENTIDADE_NOME = "ENTIDADE_NOME";

    /**
     * Chave para o header Exercício.
     */
    public static final String EXERCICIO_KEY = "EXERCICIO";

    /**
     * Chave para o header Competência.
     */
    public static final String COMPETENCIA_KEY = "COMPETENCIA";

    /**
     * Chave para o header Módulo.
     */
    public static final String MODULO_KEY = "MODULO";

    /**
     * Chave para o header tela ativa.
     */
    public static final String ACTIVE_VIEW = "ACTIVE_VIEW";

    /**
     * Chave para o IP da requisição.
     */
    public static final String REMOTE_IP = "REMOTE_IP";

    /**
     * Chave para identificar a aplicação.
     */
    public static final String APPLICATION = "APPLICATION";

    /**
     * Chave com o login do usuário do SO.
     */
    public static final String OSUSER = "OSUSER";

    /**
     * Chave para as telas abertas pelo usuário.
     */
    public static final String OPENED_SCREENS = "OPENED_SCREENS";

    /**
     * Chave para o flag de processo de unificação.
     */
    public static final String UNIFICACAO = "UNIFICACAO";

    /**
     * Chave para o client id.
     */
    public static final String CLIENT_ID = "CLIENT_ID";

    /**
     * Chave para o client secret.
     */
    public static final String CLIENT_SECRET = "CLIENT_SECRET";

    public static final String VERSAO_PPA = "VERSAO_PPA";
    public static final String VERSAO_LOA = "VERSAO_LOA";
    public static final String VERSAO_LDO = "VERSAO_LDO";

    /**
     * These are per-thread fallback values. withInitial means get never returns null. Pooled
     * threads keep their values until clear is called.
     */
    private static final ThreadLocal<HashMap<String, String>> THREAD_LOCAL = ThreadLocal.withInitial(HashMap::new);

    public static final String INVALID_VALUE = "0";

    private static final int DAY_OF_MONTH = 1;

    private ContextHolder() {

    }

    /**
     * This returns null both outside a servlet request and when the header is absent.
     */
    private static String getHeaderValueStrFromRequest(String key) {

        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();

        if (attributes != null && ServletRequestAttributes.class.isAssignableFrom(attributes.getClass())) {
            return ((ServletRequestAttributes) attributes).getRequest().getHeader(key); // retorna em String

        } else {
            LOG.warn("Não foi possível obter os valores do Header. Talvez esteja fora de uma requisição WEB.");
            return null;
        }
    }

    /**
     * A request header takes precedence. The thread-local value is read only when the header is
     * missing or no request is bound.
     */
    public static String getHeaderValueStr(String key) {

        String value = getHeaderValueStrFromRequest(key);

        if (Objects.isNull(value)) {
            return THREAD_LOCAL.get().get(key);
        } else {
            return value;
        }
    }

    public static String getHeaderValue(String key) {

        String value = getHeaderValueStr(key);

        // A missing value becomes "0", so the numeric getters return 0 instead of failing.
        // Non-numeric header text still throws NumberFormatException.
        if (value == null) {
            value = INVALID_VALUE;
        }

        return value;
    }

    /**
     * @return o Código da entidade atual do Header.
     */
    public static Integer getHeaderValueEntidade() {
        return Integer.valueOf(getHeaderValue(ENTIDADE_KEY));
    }

    /**
     * @return o Código da versão.
     */
    public static Long getHeaderValueVersao() {
        return Long.valueOf(getHeaderValue(VERSAO_PPA));
    }

    /**
     * @return o Código da versão LOA.
     */
    public static Long getHeaderValueVersaoLOA() {
        return Long.valueOf(getHeaderValue(VERSAO_LOA));
    }

    /**
     * @return o Código da versão LDO.
     */
    public static Long getHeaderValueVersaoLDO() {
        return Long.valueOf(getHeaderValue(VERSAO_LDO));
    }

    /**
     * @return o Código do exercício da entidade atual do Header.
     */
    public static Integer getHeaderValueExercicio() {
        return Integer.valueOf(getHeaderValue(EXERCICIO_KEY));
    }

    /**
     * @return o Código da competência da entidade atual do Header.
     */
    public static Integer getHeaderValueCompetencia() {
        return Integer.valueOf(getHeaderValue(COMPETENCIA_KEY));
    }

    /**
     * @return a data de início da competência atual do usuário.
     */
    public static LocalDate getHeaderValueInicioCompetenciaLogada() {
        // Example: exercicio 2024 and competencia 2 give 2024-02-01. If competencia is missing it
        // defaults to "0", which is not a valid month, so LocalDate.of throws DateTimeException.
        return LocalDate.of(Integer.valueOf(ContextHolder.getHeaderValue(EXERCICIO_KEY)),
                Integer.valueOf(ContextHolder.getHeaderValue(COMPETENCIA_KEY)), DAY_OF_MONTH);
    }

    /**
     * @return a data de fim da competência atual do usuário.
     */
    public static LocalDate getHeaderValueFimCompetenciaLogada() {
        // Example: 2024-02-01 plus one month is 2024-03-01, and minus one day is 2024-02-29. Leap
        // years and month lengths come out right this way.
        return LocalDate.of(Integer.valueOf(ContextHolder.getHeaderValue(EXERCICIO_KEY)),
                Integer.valueOf(ContextHolder.getHeaderValue(COMPETENCIA_KEY)), DAY_OF_MONTH).plusMonths(1).minusDays(1);
    }

    /**
     * @return o {@link ModuloEnum} do módulo atual.
     */
    public static ModuloEnum getHeaderValueModulo() {
        return ModuloEnum.getByValue(getHeaderValue(MODULO_KEY));
    }

    public static boolean hasHeadersValue() {

        try {
            // currentRequestAttributes throws when no request is bound to the thread. Values set
            // through setKeyValue are not considered here.
            return RequestContextHolder.currentRequestAttributes() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static String getHeaderActiveView() {
        return getHeaderValue(ACTIVE_VIEW);
    }

    public static boolean isInProcessoUnificacao() {
        // The raw value is read, so a missing header yields false rather than comparing against
        // "0".
        return "true".equalsIgnoreCase(getHeaderValueStr(UNIFICACAO));
    }

    public static void setKeyValue(String key, String value) {
        THREAD_LOCAL.get().put(key, value);
    }

    public static void clear() {
        // remove drops the whole map, so the next get on this thread starts from an empty one.
        THREAD_LOCAL.remove();
    }
}

/*
 * Holds one DBProperties block per database section under the db prefix, plus a flag for whether
 * unico is enabled, and checks them when Spring finishes initializing the bean. Validation runs
 * DBProperties.validate on a fixed set of sections. When unico is enabled, it also requires each
 * of those sections to share platform and database URL with unico. Failures are reported as
 * IllegalStateException prefixed with the section name.
 */
package br.com.ralronex.core.config;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "db")
@ToString
public class DBConfigProperties implements InitializingBean {

  private final Logger log = LoggerFactory.getLogger(getClass());

  @Getter
  private Boolean unicoEnabled;

  /**
   * Final and created eagerly, so binding and the in-memory setup fill these objects through their
   * getters rather than replacing them.
   */
  private final DBProperties unico = new DBProperties();
  private final DBProperties unicoserver = new DBProperties();
  private final DBProperties contabilidade = new DBProperties();
  private final DBProperties compras = new DBProperties();
  private final DBProperties aise = new DBProperties();
  private final DBProperties smt = new DBProperties();
  private final DBProperties protocolo = new DBProperties();
  private final DBProperties eloarquivo = new DBProperties();
  private final DBProperties integracaoiss = new DBProperties();
  private final DBProperties custos = new DBProperties();
  private final DBProperties folhapagamento = new DBProperties();
  private final DBProperties orcamento = new DBProperties();
  private final DBProperties atos = new DBProperties();
  private final DBProperties prestacaocontaspr = new DBProperties();
  private final DBProperties prestacaocontasuniao = new DBProperties();

  public DBConfigProperties() {
    log.info("Create DBConfigProperties");
  }

  public DBProperties getUnico() {
    return unico;
  }

  public DBProperties getUnicoServer() {
    return unicoserver;
  }

  public DBProperties getAise() {
    return aise;
  }

  public DBProperties getSmt() {
    return smt;
  }

  public DBProperties getCompras() {
    return compras;
  }

  public DBProperties getContabilidade() {
    return contabilidade;
  }

  public DBProperties getProtocolo() {
    return protocolo;
  }

  public DBProperties getEloarquivo() {
    return eloarquivo;
  }

  public DBProperties getIntegracaoiss() {
    return integracaoiss;
  }

  public DBProperties getCustos() {
    return custos;
  }

  public DBProperties getFolhaPagamento() {
    return folhapagamento;
  }

  public DBProperties getOrcamento() {
    return orcamento;
  }

  public DBProperties getAtos() {
    return atos;
  }
  
  public DBProperties getPrestacaoContaPR(){
    return prestacaocontaspr;
  }
  
  public DBProperties getPrestacaoContaUniao(){
    return prestacaocontasuniao;
  }

  // The binder reads getPrestacaoContaPR() as prestacao-conta-p-r: these name the sections.
  public DBProperties getPrestacaocontaspr() {
    return prestacaocontaspr;
  }

  public DBProperties getPrestacaocontasuniao() {
    return prestacaocontasuniao;
  }

  /**
   * Only contabilidade, compras, aise and protocolo are always checked. Unico and eloarquivo are
   * checked only when unico is enabled, smt only when both host and db are non-blank, and the
   * other sections never here. With unico enabled, unico is also compared with itself. Example:
   * unicoEnabled false, with smt host set but db blank, validates four sections with no platform
   * comparison.
   */
  public void validate() {
    if (unicoEnabled) {
      internalValidate(unico, "Unico");
      internalValidate(eloarquivo, "EloArquivo");
    }
    internalValidate(contabilidade, "Contabilidade");
    internalValidate(compras, "Compras");
    internalValidate(aise, "Aise");
    internalValidate(protocolo, "Protocolo");
    // SMT is enabled if host and dbname are set
    if (StringUtils.isNotBlank(smt.getHost()) && StringUtils.isNotBlank(smt.getDb())) {
      internalValidate(smt, "SMT");
    }
  }

  /**
   * Fails when the section's platform and URL do not match unico's, with a message naming the
   * section.
   */
  private void internalValidateSamePlatformAndUrl(
      DBProperties dbProperties, DBProperties dbPropertiesUnico, String name) {
    if (!dbProperties.hasSamePlatformAndDatabase(
        dbPropertiesUnico.getPlatform(), dbPropertiesUnico.getUrl())) {
      throw new IllegalStateException(
          String.format("%s não está no mesmo tipo banco e banco do único", name));
    }
  }

  /**
   * Only IllegalStateException is wrapped, adding the section name: a DBProperties.validate
   * message m for compras becomes Compras inválido: m. A mismatch error is wrapped the same way,
   * so it carries both prefixes. Other exceptions pass through unchanged.
   */
  private void internalValidate(DBProperties dbProperties, String name) {
    try {
      dbProperties.validate();
      if (unicoEnabled) {
        internalValidateSamePlatformAndUrl(dbProperties, unico, name);
      }
    } catch (IllegalStateException e) {
      throw new IllegalStateException(String.format("%s inválido: %s", name, e.getMessage()), e);
    }
  }

  /**
   * Spring calls this after properties are set, so invalid settings stop bean creation and with it
   * the startup.
   */
  @Override
  public void afterPropertiesSet() {
    validate();
  }

  /**
   * Defaults to true when ralronex.unico.enabled is not set.
   */
  @Value("${ralronex.unico.enabled:true}")
  public void setUnicoEnabled(Boolean unicoEnabled) {
    this.unicoEnabled = unicoEnabled;
  }
}

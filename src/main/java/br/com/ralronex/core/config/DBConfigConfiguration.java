/*
 * Sets up database configuration for two profile groups, each ending in a static
 * PropertySourcesPlaceholderConfigurer bean that supplies db values for ${...} placeholders. Under
 * production, the file named by ralronex.dbconfig is read section by section through
 * DBConfigPropertyReader, and the merged properties are published, while DBConfigProperties is
 * registered for configuration binding. Under any other profile, a DBConfigProperties bean is
 * filled with H2-style users and schemas and optionally adjusted by a DbConfigPostProcessor. Its
 * user and schema values are then republished as db.<section>.user and db.<section>.schema. A
 * static block also sets an Oracle driver system property once, when the class loads.
 */
package br.com.ralronex.core.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.util.ResourceUtils;

@Configuration
public class DBConfigConfiguration {

  static {
    /* habilita o uso do fetchSize em consultas com colunas LONG no driver Oracle */
    System.setProperty("oracle.jdbc.useFetchSizeWithLongColumn", "true");
  }

  private static final Logger LOG = LoggerFactory.getLogger(DBConfigConfiguration.class);

  @Configuration
  @Profile("production")
  @EnableConfigurationProperties(DBConfigProperties.class)
  public static class DBConfigProduction {

    /**
     * Section names passed to DBConfigPropertyReader.readConfig, all of them read in production.
     * The order of the reads below decides which value survives when two sections yield the same
     * key.
     */
    private static final String PREFIX_COMPRAS = "compras";
    private static final String PREFIX_CONTABILIDADE = "contabilidade";
    private static final String PREFIX_AISE = "aise";
    private static final String PREFIX_SMT = "smt";
    private static final String PREFIX_PROTOCOLO = "protocolo";
    private static final String PREFIX_UNICO = "unico";
    private static final String PREFIX_UNICOSERVER = "unicoserver";
    private static final String PREFIX_ELOARQUIVO = "eloarquivo";
    private static final String PREFIX_INTEGRACAOISS = "integracaoiss";
    private static final String PREFIX_CUSTOS = "custos";
    private static final String PREFIX_FOLHAPAGAMENTO = "folhapagamento";
    private static final String PREFIX_ORCAMENTO = "orcamento";
    private static final String PREFIX_ATOS = "atos";
    private static final String PREFIX_PRESTACAOCONTASPR = "prestacaocontaspr";
    private static final String PREFIX_PRESTACAOCONTASUNIAO = "prestacaocontasuniao";

    /**
     * Static because a PropertySourcesPlaceholderConfigurer is a bean factory post-processor that
     * Spring must create before ordinary beans. A static factory method lets it be built without
     * instantiating this configuration class. It takes Environment so the file location can come
     * from any property source already loaded.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(
        Environment environment
    )
        throws FileNotFoundException {
      // ralronex.dbconfig must be set; ResourceUtils accepts both classpath: and file locations,
      // and a missing file fails startup with FileNotFoundException.
      String dbconfigLocation = environment.getProperty("ralronex.dbconfig");
      // UTF-8 is set explicitly so non-ASCII text in the file decodes the same way whatever the
      // platform default charset is.
      Reader fileReader =
          new BufferedReader(
              new InputStreamReader(
                  new FileInputStream(ResourceUtils.getFile(dbconfigLocation)),
                  StandardCharsets.UTF_8));
      Properties allProperties = new Properties();
      // One reader serves all fifteen sections. putAll overwrites, so on a duplicate key the
      // section read later wins: a key produced by both unico and prestacaocontasuniao ends up
      // with the prestacaocontasuniao value. An exception from any readConfig call fails creation
      // of this bean, and with it the startup.
      DBConfigPropertyReader reader = new DBConfigPropertyReader(fileReader);
      allProperties.putAll(reader.readConfig(PREFIX_UNICO).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_UNICOSERVER).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_AISE).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_SMT).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_COMPRAS).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_CONTABILIDADE).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_PROTOCOLO).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_ELOARQUIVO).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_INTEGRACAOISS).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_CUSTOS).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_FOLHAPAGAMENTO).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_ORCAMENTO).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_ATOS).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_PRESTACAOCONTASPR).getProperties());
      allProperties.putAll(reader.readConfig(PREFIX_PRESTACAOCONTASUNIAO).getProperties());


      // Logs the location and only the key names, not their values.
      LOG.info("Publishing properties from: " + dbconfigLocation + allProperties.keySet());

      // The configurer resolves ${...} placeholders in bean definitions and @Value against these
      // properties.
      PropertySourcesPlaceholderConfigurer result = new PropertySourcesPlaceholderConfigurer();
      result.setProperties(allProperties);
      return result;
    }
  }

  /**
   * Active whenever the production profile is not, including when no profile is active. It builds
   * DBConfigProperties in code.
   */
  @Configuration
  @Profile("!production")
  public static class DBConfigMemory {

    private static final String DRIVERCLASSH2 = "org.h2.Driver";

    /**
     * Boolean.valueOf yields true only for the text true, in any case, so
     * ralronex.unico.enabled=yes disables unico, while an absent property gives true. Without the
     * tenant profile, names get the h2_ prefix and the H2 driver class, so the unico user becomes
     * h2_unico. With tenant the prefix is empty (user unico), and the driver comes from
     * spring.jpa.database-platform, falling back to the H2 driver.
     */
    @Bean
    public DBConfigProperties dbConfigProperties(Environment environment,
        Optional<DbConfigPostProcessor> dbConfigPostProcessor) {
      Boolean unicoEnabled = Boolean
          .valueOf(environment.getProperty("ralronex.unico.enabled", "true"));
      String prefix = "h2_";
      String driverClass = DRIVERCLASSH2;
      if (Arrays.asList(environment.getActiveProfiles()).contains("tenant")) {
        prefix = "";
        driverClass = environment.getProperty("spring.jpa.database-platform", DRIVERCLASSH2);
      }
      DBConfigProperties config = new DBConfigProperties();
      config.setUnicoEnabled(unicoEnabled);
      initConfig(config, prefix, driverClass);
      // The post-processor runs after the defaults are set, so whatever it writes wins. It also
      // runs before Spring calls afterPropertiesSet on the returned bean, so
      // DBConfigProperties.validate sees the post-processed values.
      if (dbConfigPostProcessor.isPresent()) {
        dbConfigPostProcessor.get().postProcess(config);
      }
      return config;
    }

    /**
     * Fills fourteen of the fifteen sections and leaves unicoserver as constructed. Each section
     * gets identical user and schema strings, platform h2 in every case (tenant too), and the
     * given driver. Most names match the section, but compras uses apice and contabilidade uses
     * siscop, so by default compras gets user and schema h2_apice.
     */
    private void initConfig(DBConfigProperties config, String prefix, String driverClass) {
      config.getUnico().setUser(prefix + "unico");
      config.getUnico().setSchema(prefix + "unico");
      config.getUnico().setPlatform("h2");
      config.getUnico().setDriverClassName(driverClass);
      config.getAise().setUser(prefix + "aise");
      config.getAise().setSchema(prefix + "aise");
      config.getAise().setPlatform("h2");
      config.getAise().setDriverClassName(driverClass);
      config.getSmt().setUser(prefix + "smt");
      config.getSmt().setSchema(prefix + "smt");
      config.getSmt().setPlatform("h2");
      config.getSmt().setDriverClassName(driverClass);
      config.getCompras().setUser(prefix + "apice");
      config.getCompras().setSchema(prefix + "apice");
      config.getCompras().setPlatform("h2");
      config.getCompras().setDriverClassName(driverClass);
      config.getContabilidade().setUser(prefix + "siscop");
      config.getContabilidade().setSchema(prefix + "siscop");
      config.getContabilidade().setPlatform("h2");
      config.getContabilidade().setDriverClassName(driverClass);
      config.getProtocolo().setUser(prefix + "protocolo");
      config.getProtocolo().setSchema(prefix + "protocolo");
      config.getProtocolo().setPlatform("h2");
      config.getProtocolo().setDriverClassName(driverClass);
      config.getEloarquivo().setUser(prefix + "eloarquivo");
      config.getEloarquivo().setSchema(prefix + "eloarquivo");
      config.getEloarquivo().setPlatform("h2");
      config.getEloarquivo().setDriverClassName(driverClass);
      config.getIntegracaoiss().setUser(prefix + "integracaoiss");
      config.getIntegracaoiss().setSchema(prefix + "integracaoiss");
      config.getIntegracaoiss().setPlatform("h2");
      config.getIntegracaoiss().setDriverClassName(driverClass);
      config.getCustos().setUser(prefix + "custos");
      config.getCustos().setSchema(prefix + "custos");
      config.getCustos().setPlatform("h2");
      config.getCustos().setDriverClassName(driverClass);
      config.getFolhaPagamento().setUser(prefix + "folhapagamento");
      config.getFolhaPagamento().setSchema(prefix + "folhapagamento");
      config.getFolhaPagamento().setPlatform("h2");
      config.getFolhaPagamento().setDriverClassName(driverClass);
      config.getOrcamento().setUser(prefix + "orcamento");
      config.getOrcamento().setSchema(prefix + "orcamento");
      config.getOrcamento().setPlatform("h2");
      config.getOrcamento().setDriverClassName(driverClass);
      config.getAtos().setUser(prefix + "atos");
      config.getAtos().setSchema(prefix + "atos");
      config.getAtos().setPlatform("h2");
      config.getAtos().setDriverClassName(driverClass);
      config.getPrestacaoContaPR().setUser(prefix + "prestacaocontaspr");
      config.getPrestacaoContaPR().setSchema(prefix + "prestacaocontaspr");
      config.getPrestacaoContaPR().setPlatform("h2");
      config.getPrestacaoContaPR().setDriverClassName(driverClass);
      config.getPrestacaoContaUniao().setUser(prefix + "prestacaocontasuniao");
      config.getPrestacaoContaUniao().setSchema(prefix + "prestacaocontasuniao");
      config.getPrestacaoContaUniao().setPlatform("h2");
      config.getPrestacaoContaUniao().setDriverClassName(driverClass);
    }

    /**
     * Static for the same reason as the production configurer. Taking DBConfigProperties as a
     * parameter makes Spring create that bean early, along with its post-processor run and
     * validation, before the placeholder configurer itself exists.
     */
    @Bean
    @DependsOn("dbConfigProperties")
    @Autowired
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(
        DBConfigProperties dbConfigProperties)
        throws FileNotFoundException {

      // Publishes only user and schema for each of the fourteen filled sections, 28 keys, and
      // nothing for unicoserver. Properties is a Hashtable, so a null user or schema throws
      // NullPointerException here, for example one cleared by a post-processor. Example without
      // tenant: db.compras.user and db.compras.schema are both h2_apice.
      Properties properties = new Properties();
      properties.put("db.unico.user", dbConfigProperties.getUnico().getUser());
      properties.put("db.unico.schema", dbConfigProperties.getUnico().getSchema());
      properties.put("db.aise.user", dbConfigProperties.getAise().getUser());
      properties.put("db.aise.schema", dbConfigProperties.getAise().getSchema());
      properties.put("db.smt.user", dbConfigProperties.getSmt().getUser());
      properties.put("db.smt.schema", dbConfigProperties.getSmt().getSchema());
      properties.put("db.compras.user", dbConfigProperties.getCompras().getUser());
      properties.put("db.compras.schema", dbConfigProperties.getCompras().getSchema());
      properties.put("db.contabilidade.user", dbConfigProperties.getContabilidade().getUser());
      properties.put("db.contabilidade.schema", dbConfigProperties.getContabilidade().getSchema());
      properties.put("db.protocolo.user", dbConfigProperties.getProtocolo().getUser());
      properties.put("db.protocolo.schema", dbConfigProperties.getProtocolo().getSchema());
      properties.put("db.eloarquivo.user", dbConfigProperties.getEloarquivo().getUser());
      properties.put("db.eloarquivo.schema", dbConfigProperties.getEloarquivo().getSchema());
      properties.put("db.integracaoiss.user", dbConfigProperties.getIntegracaoiss().getUser());
      properties.put("db.integracaoiss.schema", dbConfigProperties.getIntegracaoiss().getSchema());
      properties.put("db.custos.user", dbConfigProperties.getCustos().getUser());
      properties.put("db.custos.schema", dbConfigProperties.getCustos().getSchema());
      properties.put("db.folhapagamento.user", dbConfigProperties.getFolhaPagamento().getUser());
      properties
          .put("db.folhapagamento.schema", dbConfigProperties.getFolhaPagamento().getSchema());
      properties.put("db.orcamento.user", dbConfigProperties.getOrcamento().getUser());
      properties.put("db.orcamento.schema", dbConfigProperties.getOrcamento().getSchema());
      properties.put("db.atos.user", dbConfigProperties.getAtos().getUser());
      properties.put("db.atos.schema", dbConfigProperties.getAtos().getSchema());
      properties.put("db.prestacaocontaspr.user", dbConfigProperties.getPrestacaoContaPR().getUser());
      properties.put("db.prestacaocontaspr.schema", dbConfigProperties.getPrestacaoContaPR().getSchema());
      properties.put("db.prestacaocontasuniao.user", dbConfigProperties.getPrestacaoContaUniao().getUser());
      properties.put("db.prestacaocontasuniao.schema", dbConfigProperties.getPrestacaoContaUniao().getSchema());

      // Unlike the production log, this prints values as well as keys.
      LOG.info("Publishing properties: " + properties);

      PropertySourcesPlaceholderConfigurer result = new PropertySourcesPlaceholderConfigurer();
      result.setProperties(properties);
      return result;
    }
  }
}

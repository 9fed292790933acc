/*
 * Checks how DBConfigConfiguration binds the database sections. With no profile it uses in-memory
 * defaults and publishes them as placeholders. Under the production profile it reads a dbconfig
 * file from the classpath and rejects a section whose database differs from unico's.
 * ApplicationContextRunner starts a small context on each run, so each test adds only the beans
 * and properties it needs.
 */
package br.com.ralronex.core.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DBConfigConfigurationTest {

	/**
	 * Getters of the sections that the production test expects to be bound from the file.
	 */
	private static final List<Function<DBConfigProperties, DBProperties>> SECTIONS = List.of(DBConfigProperties::getUnico,
			DBConfigProperties::getUnicoServer, DBConfigProperties::getAise, DBConfigProperties::getSmt,
			DBConfigProperties::getCompras, DBConfigProperties::getContabilidade, DBConfigProperties::getProtocolo,
			DBConfigProperties::getEloarquivo, DBConfigProperties::getIntegracaoiss, DBConfigProperties::getCustos,
			DBConfigProperties::getFolhaPagamento, DBConfigProperties::getOrcamento, DBConfigProperties::getAtos,
			DBConfigProperties::getPrestacaoContaPR, DBConfigProperties::getPrestacaoContaUniao);

	/**
	 * A shared runner for the production cases; tests layer property overrides on it with
	 * withPropertyValues.
	 */
	private final ApplicationContextRunner production = new ApplicationContextRunner()
			.withInitializer(context -> context.getEnvironment().setActiveProfiles("production"))
			.withPropertyValues("ralronex.dbconfig=classpath:dbconfig.properties")
			.withUserConfiguration(DBConfigConfiguration.class);

	/**
	 * This field resolves only if the configuration registers the section values as property
	 * placeholders.
	 */
	static class Placeholders {

		@Value("${db.prestacaocontasuniao.schema}")
		String schema;
	}

	@Test
	void inMemorySectionsArePublishedAsPlaceholders() {
		// The DbConfigPostProcessor bean receives the bound properties and may change them; here
		// it sets the atos user to "outro", which the assertions then read back.
		new ApplicationContextRunner().withUserConfiguration(DBConfigConfiguration.class).withBean(Placeholders.class)
				.withBean(DbConfigPostProcessor.class, () -> config -> config.getAtos().setUser("outro"))
				.run(context -> {
					DBConfigProperties config = context.getBean(DBConfigProperties.class);
					assertThat(config.getCompras().getSchema()).isEqualTo("h2_apice");
					assertThat(config.getAtos().getUser()).isEqualTo("outro");
					assertThat(context.getBean(Placeholders.class).schema).isEqualTo("h2_prestacaocontasuniao");
				});
	}

	@Test
	void productionBindsEverySectionOfTheDbconfigFile() {
		production.run(context -> {
			DBConfigProperties config = context.getBean(DBConfigProperties.class);
			assertThat(SECTIONS).allSatisfy(section -> assertThat(section.apply(config).getPlatform()).isEqualTo("postgresql"));
			assertThat(config.getPrestacaoContaPR().getUser()).isEqualTo("pcpr");
			// The section's toString must leave out the text "segredo".
			assertThat(config.getUnico().toString()).doesNotContain("segredo");
		});
	}

	@Test
	void productionRefusesASectionOnAnotherDatabaseThanUnico() {
		// Pointing contabilidade at another database makes startup fail, with this message as the
		// root cause.
		production.withPropertyValues("db.contabilidade.url=jdbc:postgresql://localhost/outro").run(context -> assertThat(
				context.getStartupFailure()).hasRootCauseMessage("Contabilidade não está no mesmo tipo banco e banco do único"));
	}
}

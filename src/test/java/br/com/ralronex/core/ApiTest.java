/*
 * Runs end-to-end checks of the example application's REST API through MockMvc. Every request is
 * signed with a token from the base class, and each test creates its own Pessoa through create()
 * so it can find that row again by id. The tests cover the CRUD and DTO resources, the report
 * endpoints, validation errors and token checks, asserting on status codes, headers and JSON
 * paths.
 */
package br.com.ralronex.core;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class ApiTest extends ExampleApplicationTest {

	/**
	 * Sends the JSON body as application/json with a valid bearer token; each caller adds its own
	 * expectations.
	 */
	private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
		return mvc.perform(signed(request).contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/**
	 * Posts to /api/pessoas, fails unless the answer is 201 Created, and reads the new id from the
	 * "id" field of the body.
	 */
	private long create(String json) throws Exception {
		String body = send(post("/api/pessoas"), json).andExpect(status().isCreated()).andReturn().getResponse()
				.getContentAsString();
		return new ObjectMapper().readTree(body).get("id").asLong();
	}

	@Test
	void crudResourceCreatesReadsSearchesUpdatesPatchesAndDeletes() throws Exception {
		long id = create("{\"nome\":\"Crud Teste\",\"nascimento\":\"1990-05-01\",\"telefones\":[\"111\"]}");
		mvc.perform(signed(get("/api/pessoas/" + id))).andExpect(jsonPath("$.nome").value("Crud Teste"));
		// The RSQL search joins a case-insensitive prefix match and a date equality with ";"
		// (and). jsonPath returns small numbers as Integer, so the id is cast to int for contains
		// to match.
		mvc.perform(signed(get("/api/pessoas").param("search", "nome=ilike=crud*;nascimento==1990-05-01")))
				.andExpect(jsonPath("$.content[*].id", contains((int) id)));
		send(put("/api/pessoas/" + id), "{\"id\":" + id + ",\"nome\":\"Crud Alterado\",\"telefones\":[\"111\"]}")
				.andExpect(jsonPath("$.nome").value("Crud Alterado"));
		// A PUT body without an id still answers with the path's id, so the id is taken from the
		// URL.
		send(put("/api/pessoas/" + id), "{\"nome\":\"Crud Sem Id\",\"telefones\":[\"111\"]}")
				.andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.nome").value("Crud Sem Id"));
		// The JSON Patch removes the only phone "111", appends "222" and replaces the date, so the
		// list ends as just ["222"].
		mvc.perform(signed(patch("/api/pessoas/" + id)).contentType("application/json-patch+json")
				.content("[{\"op\":\"remove\",\"path\":\"/telefones/0\"},{\"op\":\"add\",\"path\":\"/telefones/-\",\"value\":\"222\"},"
						+ "{\"op\":\"replace\",\"path\":\"/nascimento\",\"value\":\"1991-02-03\"}]"))
				.andExpect(jsonPath("$.telefones", contains("222"))).andExpect(jsonPath("$.nascimento").value("1991-02-03"));
		// Posting a body whose id already exists answers 409 rather than creating or overwriting
		// the row.
		send(post("/api/pessoas"), "{\"id\":" + id + ",\"nome\":\"Outra\"}").andExpect(status().isConflict());
		mvc.perform(signed(delete("/api/pessoas/" + id))).andExpect(status().isOk());
		// Once the row is deleted, deleting it again and updating the same id both answer 404.
		mvc.perform(signed(delete("/api/pessoas/" + id))).andExpect(status().isNotFound());
		send(put("/api/pessoas/" + id), "{\"nome\":\"Nada\"}").andExpect(status().isNotFound());
	}

	@Test
	void dtoResourceListsThroughTheConverterDescribesAndReports() throws Exception {
		long id = create("{\"nome\":\"Dto Teste\",\"nascimento\":\"2000-01-02\",\"telefones\":[\"333\"]}");
		// The DTO list goes through the converter, and the DTO has no telefones field.
		mvc.perform(signed(get("/api/pessoas-dto").param("search", "id==" + id)))
				.andExpect(jsonPath("$.content[0].nome").value("Dto Teste"))
				.andExpect(jsonPath("$.content[0].telefones").doesNotExist());
		mvc.perform(signed(get("/api/pessoas-dto/model"))).andExpect(jsonPath("$.fields[*].name", contains("id", "nome", "nascimento")));
		mvc.perform(signed(get("/api/pessoas-dto/model").param("path", "nascimento"))).andExpect(jsonPath("$.type").value("LocalDate"));
		// Columns and row values follow the order of the fields parameter, not the entity's field
		// order, and the date comes back as "2000-01-02".
		mvc.perform(signed(get("/api/pessoas-dto/report").param("search", "id==" + id).param("fields", "nascimento,nome")))
				.andExpect(jsonPath("$.columns[*].path", contains("nascimento", "nome")))
				.andExpect(jsonPath("$.rows[0]", contains("2000-01-02", "Dto Teste")));
		mvc.perform(signed(get("/api/pessoas-dto/report").param("fields", "nome,desconhecido"))).andExpect(status().isBadRequest());
	}

	@Test
	void reportsAnswerTheHandlersDataOr404() throws Exception {
		create("{\"nome\":\"Relatorio Teste\"}");
		// Request parameters come back under params with their value, and the handler's data comes
		// back as a JSON string in jsonData.
		mvc.perform(signed(get("/api/reports/pessoas").param("titulo", "Pessoas")))
				.andExpect(jsonPath("$.params.titulo.value").value("Pessoas"))
				.andExpect(jsonPath("$.jsonData", containsString("Relatorio Teste")));
		mvc.perform(signed(get("/api/reports/desconhecido"))).andExpect(status().isNotFound());
	}

	@Test
	void validationFailuresAnswer400WithViolationsAndHeaders() throws Exception {
		// A blank nome fails validation with 400, and the response carries the handled-exception
		// header and the application name "example".
		send(post("/api/pessoas"), "{\"nome\":\"\"}").andExpect(status().isBadRequest())
				.andExpect(header().string("X-Elo-Exception", "true"))
				.andExpect(header().string("X-Elo-AppName-Exception", "example"))
				.andExpect(jsonPath("$.violations[0].field").value("nome"));
		// A future birth date gives exactly one violation, the one from the date rule.
		send(post("/api/pessoas"), "{\"nome\":\"Futuro\",\"nascimento\":\"2999-01-01\"}").andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.violations", hasSize(1)))
				.andExpect(jsonPath("$.violations[0].message").value("A data de nascimento não pode ser futura"));
	}

	@Test
	void onlyAValidTokenAuthenticates() throws Exception {
		mvc.perform(signed(get("/api/pessoas"))).andExpect(status().isOk());
		// A request with no Authorization header is refused with 403, while a token signed with a
		// key other than the configured secret gets 401.
		mvc.perform(get("/api/pessoas")).andExpect(status().isForbidden());
		String forged = token(Base64.getEncoder().encodeToString(new byte[32]));
		mvc.perform(get("/api/pessoas").header(HttpHeaders.AUTHORIZATION, "Bearer " + forged))
				.andExpect(status().isUnauthorized());
	}
}

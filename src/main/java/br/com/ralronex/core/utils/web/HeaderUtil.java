/*
 * Marks a servlet response as a PDF to be shown inline, and names the file in the
 * Content-Disposition header.
 */
package br.com.ralronex.core.utils.web;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class HeaderUtil {

	private HeaderUtil() {
	}

	public static void addPdfHeadersToResponse(HttpServletResponse response, String fileName) {
		response.setContentType(MediaType.APPLICATION_PDF_VALUE);
		// ContentDisposition quotes the filename, so "pessoas.pdf" gives the header value: inline;
		// filename="pessoas.pdf".
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
				ContentDisposition.inline().filename(fileName).build().toString());
	}
}

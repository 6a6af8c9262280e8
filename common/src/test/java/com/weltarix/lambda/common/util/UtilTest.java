/*
 * Checks the static helpers of the util package: request validation, list batching and
 * de-duplication, conversion between Date and numeric AS400 date and time values, XML output and
 * HTTP status checks. Each validator either returns true or throws InvalidRequestWarning. With its
 * boolean flag false, a null value passes.
 */
package com.weltarix.lambda.common.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void requestValidatorRules() throws Exception {
		// validateZip accepts a ZIP+4 with a hyphen, while validate5Zip below accepts only five
		// digits.
		assertTrue(RequestValidator.validateZip("75201-1234", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateZip("7520", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateZip(null, true));
		assertTrue(RequestValidator.validateZip(null, false));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validate5Zip("75201-1234", true));
		assertTrue(RequestValidator.validate5Zip("75201", true));

		// The bounds are inclusive, so -90 passes and 90.01 fails. Non-numbers such as "north"
		// also fail.
		assertTrue(RequestValidator.validateLatitude("-90", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateLatitude("90.01", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateLatitude("north", true));
		// Longitude is limited to 180 in magnitude, so 180 passes and -180.5 fails.
		assertTrue(RequestValidator.validateLongitude("180", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateLongitude("-180.5", true));

		assertTrue(RequestValidator.validateDistance("12.5", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateDistance("far", true));

		// An empty SKU list fails even with the flag false, while a null list passes.
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateSkus(List.of(), false));
		assertTrue(RequestValidator.validateSkus(null, false));
		// A null element in the list fails only when the flag is true.
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateListDouble("price", Arrays.asList(1.0, null), true));
		assertTrue(RequestValidator.validateListDouble("price", Arrays.asList(1.0, null), false));
	}

	@Test
	void nullAndUndefinedStringsCountAsMissing() throws Exception {
		assertTrue(RequestValidator.validateString("Dallas", "city", true));
		// The strings "NULL" and "undefined" count as a missing value, so they fail with the flag
		// true and pass with it false.
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateString("NULL", "city", true));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateString("undefined", "city", true));
		assertTrue(RequestValidator.validateString("undefined", "city", false));
		assertThrows(InvalidRequestWarning.class, () -> RequestValidator.validateListString("store", List.of(), false));
	}

	@Test
	void listsAndDuplicates() {
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < 250; i++) {
			numbers.add(i);
		}
		// 250 items in batches of 100 give two full batches and a last batch of 50.
		List<List<Integer>> batches = ListUtil.partition(numbers, 100);
		assertEquals(List.of(100, 100, 50), batches.stream().map(List::size).toList());
		// A null batch size puts every item into a single batch.
		assertEquals(1, ListUtil.partition(numbers, null).size());
		// An empty list gives no batches at all, not one empty batch.
		assertTrue(ListUtil.partition(new ArrayList<Integer>(), 10).isEmpty());

		// Duplicates are dropped keeping first-occurrence order, so b, a, b becomes b, a.
		assertEquals(List.of("b", "a"), RequestUtil.removeDuplicateSkus(List.of("b", "a", "b")));
		assertTrue(RequestUtil.removeDuplicates(null).isEmpty());
		// trim drops null entries and strips the surrounding spaces from the rest.
		assertEquals(List.of("x", "y"), new RequestUtil().trim(Arrays.asList(" x", null, "y ")));
	}

	@Test
	void as400DatesAndTimes() throws Exception {
		Date date = Date.from(ZonedDateTime.of(2024, 3, 15, 19, 5, 9, 0, ZoneOffset.UTC).toInstant());
		// The date number is a leading 1 followed by yyMMdd of the instant.
		assertEquals(1240315L, DateUtil.convertToAS400Date(date));
		// 19:05:09 UTC becomes 140509, so the time is read in a zone five hours behind UTC at that
		// instant.
		assertEquals(140509L, DateUtil.convertToAS400Time(date));
		assertEquals(1240315L, DateUtil.convertToAS400Date("2024-03-15T12:00:00Z"));
		assertEquals("2024-03-15", DateUtil.convertDatetoWEB(DateUtil.convertToDate(1240315L)));
		// A zero date number converts to null.
		assertNull(DateUtil.convertToDate(0L));
		// The number is parsed with the first pattern and written out with the second.
		assertEquals("15/03/2024", DateUtil.convertToStringDate(20240315, "yyyyMMdd", "dd/MM/yyyy"));
	}

	public static class Shipment {
		public String carrier = "UPS";
	}

	@Test
	void xmlWithDeclaration() throws Exception {
		// The public field becomes a child element inside an element named after the class, and
		// the output starts with an XML declaration.
		String xml = XMLUtil.buildXMLString(new Shipment());
		assertTrue(xml.startsWith("<?xml"));
		assertTrue(xml.endsWith("<Shipment><carrier>UPS</carrier></Shipment>"));
		// buildXMLBytes gives the UTF-8 bytes of the same text.
		assertEquals(xml, new String(XMLUtil.buildXMLBytes(new Shipment()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	@Test
	void httpStatusCheck() {
		assertDoesNotThrow(() -> HttpResponseValidation.httpStatusCheck(response(204), "stores"));
		// 204 passes as success. Status 302 and 404 raise InvalidRequestWarning, while 503 and a
		// null response raise InternalServiceException.
		assertThrows(InvalidRequestWarning.class, () -> HttpResponseValidation.httpStatusCheck(response(302), "stores"));
		assertThrows(InvalidRequestWarning.class, () -> HttpResponseValidation.httpStatusCheck(response(404), "stores"));
		assertThrows(InternalServiceException.class, () -> HttpResponseValidation.httpStatusCheck(response(503), "stores"));
		assertThrows(InternalServiceException.class, () -> HttpResponseValidation.httpStatusCheck(null, "stores"));
	}

	@SuppressWarnings("unchecked")
	private static HttpResponse<String> response(int status) {
		HttpResponse<String> response = mock(HttpResponse.class);
		when(response.statusCode()).thenReturn(status);
		return response;
	}
}

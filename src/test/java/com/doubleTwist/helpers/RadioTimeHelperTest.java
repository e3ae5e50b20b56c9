/*
 * Checks RadioTimeHelper.parse on JSON directory answers wrapped in WebserviceHelper.Response
 * objects built by answer. A well-formed answer must flatten each section into a header item
 * followed by its child outlines, and each of a range of bad answers must make parse throw.
 */
package com.doubleTwist.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import unnamed.WebserviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How the directory's answers are read.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTimeHelperTest {
	/**
	 * Stores the body as UTF-8 bytes and sets only the status code, so parse sees nothing beyond
	 * status and body.
	 */
	private static WebserviceHelper.Response answer(int status, String body) {
		WebserviceHelper.Response response = new WebserviceHelper.Response();
		response.statusCode = status;
		response.body = body.getBytes(StandardCharsets.UTF_8);
		return response;
	}

	@Test
	public void sectionsBecomeHeadersFollowedByTheirOutlines() throws Exception {
		List<RadioTimeHelper.BrowseItem> items = RadioTimeHelper.parse(answer(200, "{\"head\":{\"status\":\"200\"},\"body\":["
				+ "{\"text\":\"Stations\",\"children\":[{\"type\":\"audio\",\"text\":\"A\",\"URL\":\"http://a/Tune.ashx?id=s1\","
				+ "\"guide_id\":\"s1\",\"subtext\":\"Talk\",\"image\":\"http://a/logo\",\"formats\":\"mp3\"}]},"
				+ "{\"type\":\"link\",\"text\":\"Jazz\",\"URL\":\"http://a/Browse.ashx?id=g1\"}]}"));
		assertEquals(3, items.size());
		assertTrue(items.get(0).isHeader);
		assertEquals("Stations", items.get(0).text);
		RadioTimeHelper.BrowseItem station = items.get(1);
		assertFalse(station.isHeader);
		assertEquals("audio", station.type);
		assertEquals("http://a/Tune.ashx?id=s1", station.URL);
		assertEquals("s1", station.guide_id);
		assertEquals("MP3", station.getFormat());
		assertEquals("Talk", station.getSubtext());
		assertEquals("http://a/logo", station.image);
		RadioTimeHelper.BrowseItem folder = items.get(2);
		assertEquals("link", folder.type);
		// Absent fields come back differently: a missing guide_id is an empty string, while a
		// missing format, subtext or image is null.
		assertEquals("", folder.guide_id);
		assertNull(folder.getFormat());
		assertNull(folder.getSubtext());
		assertNull(folder.image);
	}

	@Test
	public void errorAnswersThrow() {
		// A null response, an HTTP 500, a head status of 400 with a fault, a body that is not
		// JSON, a missing head and an outline with neither text nor URL must all be refused.
		WebserviceHelper.Response[] answers = { null, answer(500, "{\"head\":{\"status\":\"200\"},\"body\":[]}"),
				answer(200, "{\"head\":{\"status\":\"400\",\"fault\":\"Invalid id\"}}"), answer(200, "<opml/>"),
				answer(200, "{\"body\":[]}"), answer(200, "{\"head\":{\"status\":\"200\"},\"body\":[{\"type\":\"link\"}]}") };
		for (WebserviceHelper.Response response : answers) {
			try {
				RadioTimeHelper.parse(response);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// lets it through and the test stops at the first answer that was read.
				fail("read " + (response == null ? null : response.getText()));
			} catch (Exception expected) {
			}
		}
	}
}

package com.cj.ip;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

public class ThisHostFilterTest {
	private static FilterConfig config(String host, String exclude) {
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter("host")).thenReturn(host);
		when(config.getInitParameter("exclude")).thenReturn(exclude);
		return config;
	}

	/** Runs one request through the filter and tells whether it reached the chain; else checks the 403. */
	private static boolean passes(ThisHostFilter filter, String addr, String uri) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRemoteAddr()).thenReturn(addr);
		when(request.getRequestURI()).thenReturn(uri);
		HttpServletResponse response = mock(HttpServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		filter.doFilter(request, response, chain);
		// Any call on the chain mock counts; exactly one means the filter forwarded the request
		// once, zero means it stopped it.
		boolean passed = mockingDetails(chain).getInvocations().size() == 1;
		if (!passed) {
			// A blocked request must also get a 403 with this exact message, or verify fails the
			// test.
			verify(response).sendError(HttpServletResponse.SC_FORBIDDEN, "The usage is disabled");
		}
		return passed;
	}

	private static ThisHostFilter init(String host, String exclude) throws Exception {
		ThisHostFilter filter = new ThisHostFilter();
		filter.init(config(host, exclude));
		return filter;
	}

	@Test
	public void hosts() throws Exception {
		ThisHostFilter filter = init("10.0.0.1, 10.0.0.2", null);
		assertTrue(passes(filter, "10.0.0.2", "/jsp/a"));
		// Loopback passes even though it is not in the host list.
		assertTrue(passes(filter, "127.0.0.1", "/jsp/a"));
		assertFalse(passes(filter, "10.0.0.3", "/jsp/a"));
		// A null remote address is refused rather than throwing.
		assertFalse(passes(filter, null, "/jsp/a"));
		ThisHostFilter noHost = init(null, null);
		assertTrue(passes(noHost, "127.0.0.1", "/jsp/a"));
		// With no host parameter, only loopback is let through.
		assertFalse(passes(noHost, "10.0.0.1", "/jsp/a"));
	}

	@Test
	public void exclude() throws Exception {
		ThisHostFilter filter = init("10.0.0.1", "/jsp/public/.*");
		assertTrue(passes(filter, "10.0.0.3", "/jsp/public/a"));
		// The pattern must match from the start of the URI, so the /app prefix blocks the request.
		assertFalse(passes(filter, "10.0.0.3", "/app/jsp/public/a"));
	}

	@Test
	public void selfInit() throws Exception {
		// Two instances show that configuration set on one does not leak into the other.
		ThisHostFilter first = new ThisHostFilter();
		ThisHostFilter second = new ThisHostFilter();
		first.setFilterConfig(config("10.0.0.1", null));
		second.setFilterConfig(config("10.0.0.2", null));
		assertTrue(passes(first, "10.0.0.1", "/jsp/a"));
		assertFalse(passes(first, "10.0.0.2", "/jsp/a"));
		assertTrue(passes(second, "10.0.0.2", "/jsp/a"));
		ThisHostFilter initialized = init("10.0.0.1", null);
		initialized.setFilterConfig(config("10.0.0.2", null));
		assertTrue(passes(initialized, "10.0.0.1", "/jsp/a"));
		assertFalse(passes(initialized, "10.0.0.2", "/jsp/a"));
	}
}

package org.bravibex.tm.plugin.workflow.automjira.helpers;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.i18n.LocaleContextHolder;

public final class Util {

	private Util() {
	}

	/**
	 * The locale of the current request, or the default locale outside a request.
	 */
	public static java.util.Locale getLocale() {
		return LocaleContextHolder.getLocale();
	}

	public static <T> List<T> toList(Iterable<T> iterable) {
		List<T> list = new ArrayList<>();
		iterable.forEach(list::add);
		return list;
	}
}

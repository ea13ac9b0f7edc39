/*
 * Single entry point for feed parsers; callers get a ParserResult, which AtomParser returns as
 * null when fetching fails.
 */
package com.valrilin.Domain.Parser;

public interface Parser {
	public ParserResult parse();
}

/*
 * Carries no data, so a receiver can only act on its type.
 */
package com.valrilin.Domain.BusEvents;

public class NewsServiceFinished {

    public NewsServiceFinished() {

    }
}

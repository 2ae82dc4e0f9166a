package com.lornelor.counter;

/**
 * An empty class with no fields or methods.
 */
class CounterThread$1 {}

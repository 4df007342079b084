/*
 * Defines an enum of seven constants, from INIT to DESTROY.
 */
package fr.ralronor;

/**
 * Ordinals follow declaration order, so INIT is 0 and DESTROY is 6.
 */
public enum State { INIT, ADD, REMOVE, UPDATE, PAUSE, RESUME, DESTROY };

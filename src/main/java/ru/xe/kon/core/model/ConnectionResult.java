package ru.xe.kon.core.model;

/**
 * Результат KonHttpFacade.getData.
 */
public class ConnectionResult {
}

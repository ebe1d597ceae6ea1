/*
 * A country type that inherits all of City's members and adds none of its own.
 */
package ru.xe.kon.core.model;

public class Country extends City{
}

package ru.xe.kon.core;

/**
 * Строка ответа сервера, которую читают методы KonHttpFacadeImplMod со StringWrapper.
 */
public class StringWrapper {
	public String data;
}

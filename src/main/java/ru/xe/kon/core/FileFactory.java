package ru.xe.kon.core;

/**
 * Приложение, которое создаёт фасад и передаёт себя в него (KogdaNamaz).
 */
public interface FileFactory {
}

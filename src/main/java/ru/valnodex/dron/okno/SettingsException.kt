/*
 * Exception subclass with no message or cause, identified only by type.
 */
package ru.valnodex.dron.okno

class SettingsException : Exception()

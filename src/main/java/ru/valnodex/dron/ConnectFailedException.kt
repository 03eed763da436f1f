package ru.valnodex.dron

// Канал до устройства не открылся или оборвался.
class ConnectFailedException(message: String) : Exception(message)

package ru.valnodex.dron

// Дрон ответил, но отказал или прислал негодный ответ.
class RejectedException(message: String) : Exception(message)

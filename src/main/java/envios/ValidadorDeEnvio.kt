package envios

/** Confere o id de um envio do relogio: de 1 a 100 letras ou digitos ASCII, '-' ou '_'. */
class ValidadorDeEnvio private constructor() {

    fun valido(envio: String?): Boolean = envio != null && FORMATO.matches(envio)

    companion object {
        private val FORMATO = Regex("[A-Za-z0-9_-]{1,100}")
        private val INSTANCIA = ValidadorDeEnvio()

        fun obter(): ValidadorDeEnvio = INSTANCIA
    }
}

package com.pelmedor.health.relogio

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * As atividades do relogio que o servidor recusou, fora da fila de envio, ate o usuario apaga-las
 * ou envia-las de novo pelo aviso da recusa.
 */
class PilhaDeEnvios(context: Context) {
    private val pasta = File(context.filesDir, "relogio_recusadas")

    private fun arquivo(envio: String) = File(pasta, "$envio.json")

    /** Tira o [arquivo] do envio da fila e o guarda na pilha. */
    fun guardar(envio: String, arquivo: File) {
        pasta.mkdirs()
        Files.move(arquivo.toPath(), arquivo(envio).toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    fun podeReenviar(envio: String): Boolean = arquivo(envio).exists()

    fun apagar(envio: String) {
        arquivo(envio).delete()
    }

    /** Devolve o envio da pilha ao [destino] na fila de envio. */
    fun devolver(envio: String, destino: File) {
        destino.parentFile?.mkdirs()
        Files.move(arquivo(envio).toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

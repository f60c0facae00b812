package cn.altevel.service

import java.security.MessageDigest

/** Hashes formula passwords; only the hash is stored (FormulaEntity.passwordHash) and compared. */
object PasswordHelper {
    /** SHA-256 of the UTF-8 [password] as 64 lower-case hex digits. */
    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}

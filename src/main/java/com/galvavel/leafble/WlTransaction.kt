package com.galvavel.leafble

import com.galvavel.leafble.utilities.Tree
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One credential transaction with a reader. Over BLE the phone writes first (getNextPacket) and
 * hands each notification to handlePacket; over NFC the reader's APDUs drive it (nfcTranseive).
 *
 * Packets, first byte the type (keys are X.509-encoded EC P-256 public keys):
 *   phone  HELLO     01 | flags (1 mobile, 2 manage) | ephemeral key
 *   reader CHALLENGE 02 | ephemeral key | nonce (16)
 *   phone  PRESENT   03 | seal(dUId length | dUId | proof (32) | cp)
 *   reader RESULT    04 | seal(00 | reader proof (32) | metadata), or seal(01) when it refuses
 *   phone  CONFIRM   05 | seal(SHA-256(reader proof))
 *   reader DONE      06
 * transcript = SHA-256(HELLO | CHALLENGE), the session key = SHA-256(ECDH secret | transcript), and
 * seal is AES-GCM under that key with an IV of direction and counter. proof = SHA-256(kmd |
 * transcript), reader proof = SHA-256(kmd | proof). The reader opens cp with the key the Nyx API
 * issued the credential under, derives kmd from that key and dUId, and checks the proof, so kmd never
 * leaves the phone; the reader proof shows the phone that the reader did so.
 *
 * start with isMint opens a new session (HELLO first); without it, a session already set up with
 * the reader is kept and the credential is presented in it.
 */
object WlTransaction {
    private const val HELLO: Byte = 1
    private const val CHALLENGE: Byte = 2
    private const val PRESENT: Byte = 3
    private const val RESULT: Byte = 4
    private const val CONFIRM: Byte = 5
    private const val DONE: Byte = 6
    private const val GRANTED: Byte = 0
    private const val NONCE_SIZE = 16
    private const val TO_READER: Byte = 1
    private const val TO_PHONE: Byte = 2

    // ISO 7816-4 APDUs: SELECT by AID, and the exchange that carries a reader packet
    private val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00)
    private val EXCHANGE = byteArrayOf(0x80.toByte(), 0xE0.toByte(), 0x00, 0x00)
    private val SW_OK = byteArrayOf(0x90.toByte(), 0)
    private val SW_UNKNOWN = byteArrayOf(0x6f, 0)

    /** What is due next: a packet to send (HELLO, PRESENT, CONFIRM) or one to receive. */
    private enum class Step { HELLO, CHALLENGE, PRESENT, RESULT, CONFIRM, DONE, COMPLETE, FAILED }

    private val tree = Tree(this)

    private var credential: WlCredential? = null
    private var flags: Byte = 0
    private var step = Step.FAILED
    private var ephemeral: KeyPair? = null
    private var hello = byteArrayOf()
    private var transcript = byteArrayOf()
    private var sessionKey: ByteArray? = null
    private var sent = 0
    private var received = 0
    private var proof = byteArrayOf()

    /** What the reader sent with its acceptance; empty until it accepts. */
    var metadata: ByteArray = byteArrayOf()
        private set

    /** The reader's proof over the accepted credential; empty until it accepts. */
    var transactionCertificate: ByteArray = byteArrayOf()
        private set

    @Synchronized
    fun start(isMobile: Boolean, credential: WlCredential, isMint: Boolean, isManage: Boolean) {
        this.credential = credential
        flags = ((if (isMobile) 1 else 0) or (if (isManage) 2 else 0)).toByte()
        metadata = byteArrayOf()
        transactionCertificate = byteArrayOf()
        if (isMint || sessionKey == null) {
            sessionKey = null
            sent = 0
            received = 0
            step = Step.HELLO
        } else {
            step = Step.PRESENT
        }
        tree.i("start mobile: $isMobile mint: $isMint manage: $isManage, next: $step")
    }

    /**
     * The phone's next packet: OK with HELLO or PRESENT, AUTHENTICATED with CONFIRM, COMPLETE once
     * the reader is done, FAILED when nothing is due from the phone.
     */
    @Synchronized
    fun getNextPacket(): Pair<WlStatus, ByteArray> = when (step) {
        Step.HELLO -> {
            val pair = KeyPairGenerator.getInstance("EC").run {
                initialize(ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            ephemeral = pair
            hello = byteArrayOf(HELLO, flags) + pair.public.encoded
            step = Step.CHALLENGE
            Pair(WlStatus.OK, hello)
        }
        Step.PRESENT -> {
            val cred = credential!!
            proof = sha256(cred.kmd, transcript)
            step = Step.RESULT
            val content = byteArrayOf(cred.dUId.size.toByte()) + cred.dUId + proof + cred.cp
            Pair(WlStatus.OK, byteArrayOf(PRESENT) + seal(content))
        }
        Step.CONFIRM -> {
            step = Step.DONE
            Pair(WlStatus.AUTHENTICATED, byteArrayOf(CONFIRM) + seal(sha256(transactionCertificate)))
        }
        Step.COMPLETE -> Pair(WlStatus.COMPLETE, byteArrayOf())
        else -> {
            step = Step.FAILED
            Pair(WlStatus.FAILED, byteArrayOf())
        }
    }

    /**
     * A reader packet: OK when it is the one due and checks out, FAILED otherwise (a refusal, a
     * wrong proof, a packet out of turn or one that does not open).
     */
    @Synchronized
    fun handlePacket(packet: ByteArray): WlStatus {
        val ok = try {
            when {
                packet.isEmpty() -> false
                step == Step.CHALLENGE && packet[0] == CHALLENGE -> challenge(packet)
                step == Step.RESULT && packet[0] == RESULT -> result(open(packet))
                step == Step.DONE && packet[0] == DONE -> {
                    step = Step.COMPLETE
                    true
                }
                else -> false
            }
        } catch (e: GeneralSecurityException) {
            tree.e(e.message)
            false
        }
        if (!ok) {
            tree.e("reader packet refused at $step")
            step = Step.FAILED
        }
        return if (ok) WlStatus.OK else WlStatus.FAILED
    }

    /**
     * One command APDU from a reader and the phone's answer. SELECT opens the exchange with HELLO;
     * an exchange APDU carries a reader packet and is answered with the phone's next one, each with
     * 9000. The last gives COMPLETE, a failure FAILED (both with no data); an APDU this transaction
     * does not know is answered 6F00 with OK.
     */
    @Synchronized
    fun nfcTranseive(apdu: ByteArray): Pair<WlStatus, ByteArray> {
        val data = commandData(apdu) ?: return Pair(WlStatus.OK, SW_UNKNOWN)
        return when {
            apdu.startsWith(SELECT) && step == Step.HELLO -> answer(getNextPacket())
            apdu.startsWith(EXCHANGE) ->
                if (handlePacket(data) == WlStatus.FAILED) Pair(WlStatus.FAILED, byteArrayOf())
                else answer(getNextPacket())
            else -> Pair(WlStatus.OK, SW_UNKNOWN)
        }
    }

    private fun answer(next: Pair<WlStatus, ByteArray>): Pair<WlStatus, ByteArray> = when (next.first) {
        WlStatus.OK, WlStatus.AUTHENTICATED -> Pair(WlStatus.OK, next.second + SW_OK)
        else -> Pair(next.first, byteArrayOf())
    }

    /** The data field of a short APDU (CLA INS P1 P2 [Lc data] [Le]), null when it is malformed. */
    private fun commandData(apdu: ByteArray): ByteArray? {
        if (apdu.size < 4) return null
        if (apdu.size <= 5) return byteArrayOf()
        val length = apdu[4].toInt() and 0xFF
        if (apdu.size < 5 + length) return null
        return apdu.copyOfRange(5, 5 + length)
    }

    private fun ByteArray.startsWith(prefix: ByteArray) =
        size >= prefix.size && copyOfRange(0, prefix.size).contentEquals(prefix)

    private fun challenge(packet: ByteArray): Boolean {
        if (packet.size <= 1 + NONCE_SIZE) return false
        val readerKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(packet.copyOfRange(1, packet.size - NONCE_SIZE)))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(ephemeral!!.private)
        agreement.doPhase(readerKey, true)
        transcript = sha256(hello, packet)
        sessionKey = sha256(agreement.generateSecret(), transcript)
        step = Step.PRESENT
        return true
    }

    private fun result(content: ByteArray): Boolean {
        if (content.size < 33 || content[0] != GRANTED) {
            tree.e("reader refused the credential")
            return false
        }
        val readerProof = content.copyOfRange(1, 33)
        if (!MessageDigest.isEqual(readerProof, sha256(credential!!.kmd, proof))) {
            tree.e("reader proof does not match")
            return false
        }
        transactionCertificate = readerProof
        metadata = content.copyOfRange(33, content.size)
        step = Step.CONFIRM
        return true
    }

    private fun seal(content: ByteArray) = gcm(Cipher.ENCRYPT_MODE, TO_READER, sent++, content)

    private fun open(packet: ByteArray) =
        gcm(Cipher.DECRYPT_MODE, TO_PHONE, received++, packet.copyOfRange(1, packet.size))

    private fun gcm(mode: Int, direction: Byte, counter: Int, data: ByteArray): ByteArray {
        val iv = ByteBuffer.allocate(12).put(direction).put(ByteArray(7)).putInt(counter).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(sessionKey!!, "AES"), GCMParameterSpec(128, iv))
        return cipher.doFinal(data)
    }

    private fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { digest.update(it) }
        return digest.digest()
    }
}

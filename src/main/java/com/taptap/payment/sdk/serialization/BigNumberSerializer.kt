/*
 * Maps BigDecimal values onto each kotlinx.serialization primitive kind, so a field can pick the
 * wire type for an amount by choosing the matching serializer object. Every object shares
 * descriptor building from Base and supplies only its kind plus a paired encode and decode. The
 * integer kinds narrow on write, the float kinds round-trip through decimal text, and STRING keeps
 * full precision.
 */
package com.taptap.payment.sdk.serialization

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class BigNumberSerializer {

    interface Base : KSerializer<BigDecimal> {
        /**
         * The getter reads kind on each access, so every object gets a descriptor whose name and
         * kind follow its own override.
         */
        override val descriptor: SerialDescriptor get() = PrimitiveSerialDescriptor("BigNumber${kind}", kind)
        val kind: PrimitiveKind
    }

    object BYTE : Base {
        override val kind: PrimitiveKind.BYTE get() = PrimitiveKind.BYTE
        /**
         * toByte, like the other integer conversions here, drops any fraction and keeps only the
         * low-order bits, so 12.7 is written as 12 and 200 as -56.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeByte(value.toByte())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.valueOf(decoder.decodeByte().toLong())
    }

    object SHORT : Base {
        override val kind: PrimitiveKind.SHORT get() = PrimitiveKind.SHORT
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeShort(value.toShort())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.valueOf(decoder.decodeShort().toLong())
    }

    object INT : Base {
        override val kind: PrimitiveKind.INT get() = PrimitiveKind.INT
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeInt(value.toInt())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.valueOf(decoder.decodeInt().toLong())
    }

    object LONG : Base {
        override val kind: PrimitiveKind.LONG get() = PrimitiveKind.LONG
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeLong(value.toLong())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.valueOf(decoder.decodeLong())
    }

    object FLOAT : Base {
        override val kind: PrimitiveKind.FLOAT get() = PrimitiveKind.FLOAT
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeFloat(value.toFloat())
        /**
         * Going through toString gives the shortest decimal text for the float, so 0.1f decodes as
         * 0.1 rather than the float's exact binary value.
         */
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal(decoder.decodeFloat().toString())
    }

    object DOUBLE : Base {
        override val kind: PrimitiveKind.DOUBLE get() = PrimitiveKind.DOUBLE
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeDouble(value.toDouble())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal(decoder.decodeDouble().toString())
    }

    object STRING : Base {
        override val kind: PrimitiveKind.STRING get() = PrimitiveKind.STRING
        /**
         * toPlainString avoids exponent form, so a value of 1E+3 is written as "1000", and the
         * constructor below reads it back with its scale intact.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())
        override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal(decoder.decodeString())
    }
}

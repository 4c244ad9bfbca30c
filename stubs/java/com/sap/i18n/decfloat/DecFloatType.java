/*
 * Replacement for the outside library enum com.sap.i18n.decfloat.DecFloatType, written for this
 * project (not the original library).
 */
package com.sap.i18n.decfloat;

/**
 * Decimal floating-point formats: DECFLOAT16 is IEEE 754 decimal64 (16 digits, 8 bytes),
 * DECFLOAT34 is decimal128 (34 digits, 16 bytes); BE and LE give the byte order.
 */
public enum DecFloatType {
	DECFLOAT16_BE, DECFLOAT16_LE, DECFLOAT34_BE, DECFLOAT34_LE
}

/*
 * Stand-in for uniffi.matrix_sdk_base.EncryptionState of the Matrix client SDK (matrix-rust-sdk
 * FFI bindings): whether a room is encrypted, as the in-process homeserver stand-in reports it.
 */
package uniffi.matrix_sdk_base

enum class EncryptionState { ENCRYPTED, NOT_ENCRYPTED }

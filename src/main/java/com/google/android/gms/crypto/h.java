package com.google.android.gms.crypto;

/** One round over a shared state; the state is handed to the implementation, not to the call. */
interface h {
  void יˆ(byte[] key, byte[] subkey);
}

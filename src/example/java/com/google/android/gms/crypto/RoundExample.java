package com.google.android.gms.crypto;

import java.lang.reflect.Field;

/**
 * Sets the fields named by name=value arguments on a new state, runs one round of s on it through
 * h, and prints every field of the state afterwards, one name=value to a line.
 */
public final class RoundExample {
  public static void main(String[] args) throws ReflectiveOperationException {
    f state = new f();
    for (String arg : args) {
      int equals = arg.indexOf('=');
      f.class.getDeclaredField(arg.substring(0, equals))
          .setLong(state, Long.decode(arg.substring(equals + 1)));
    }
    h round = new s(state);
    round.יˆ(null, null);
    for (Field field : f.class.getDeclaredFields()) {
      System.out.println(field.getName() + "=" + field.getLong(state));
    }
  }
}

/*
 * Tests one round of s on a state f, reached through h, by setting and reading every field of the
 * state by reflection. Each test seeds all fields from a fixed Random seed in name order, runs the
 * round, and reads the fields back in that same order. The tests check the whole result against
 * recorded answers, that bits do not cross positions, that key and subkey are ignored, what a null
 * state does, and that four fields carry a flip straight through.
 */
package com.google.android.gms.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class RoundTest {
  /**
   * Sorting by name gives seeding and reading one fixed order; getDeclaredFields promises no
   * order, so the same seed could otherwise land in different fields.
   */
  private static final Field[] FIELDS =
      Arrays.stream(f.class.getDeclaredFields())
          .sorted(Comparator.comparing(Field::getName))
          .toArray(Field[]::new);

  /**
   * The same seed always gives an equal state, since each field in FIELDS order takes the next
   * nextLong.
   */
  private static f seeded(long seed) throws IllegalAccessException {
    Random random = new Random(seed);
    f state = new f();
    for (Field field : FIELDS) {
      field.setLong(state, random.nextLong());
    }
    return state;
  }

  private static long[] values(f state) throws IllegalAccessException {
    long[] values = new long[FIELDS.length];
    for (int i = 0; i < FIELDS.length; i++) {
      values[i] = FIELDS[i].getLong(state);
    }
    return values;
  }

  private static long[] afterRound(f state, byte[] key, byte[] subkey)
      throws IllegalAccessException {
    // The round changes the wrapped state in place, which is why the state is read back
    // afterwards.
    h round = new s(state);
    round.יˆ(key, subkey);
    return values(state);
  }

  private static long[] afterRound(f state) throws IllegalAccessException {
    return afterRound(state, null, null);
  }

  @Test
  void roundRewritesTheWholeStateToTheKnownAnswer() throws IOException, IllegalAccessException {
    long[] after = afterRound(seeded(20260801L));
    // Every field of the state, all 182, against answers recorded once from this round on the
    // state seeded with 20260801, kept one name=value to a line in round-known-answer.txt.
    Map<String, Long> expected;
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                RoundTest.class.getResourceAsStream("round-known-answer.txt"),
                StandardCharsets.UTF_8))) {
      // Each line splits at its first '='. A duplicate name makes toMap throw, and a missing name
      // gives null, which fails its assert.
      expected =
          reader
              .lines()
              .collect(
                  Collectors.toMap(
                      line -> line.substring(0, line.indexOf('=')),
                      line -> Long.valueOf(line.substring(line.indexOf('=') + 1))));
    }
    for (int i = 0; i < FIELDS.length; i++) {
      assertEquals(expected.get(FIELDS[i].getName()), after[i], FIELDS[i].getName());
    }
  }

  @Test
  void eachBitOfTheResultDependsOnlyOnTheSameBitOfTheInputs() throws IllegalAccessException {
    // 0xA is binary 1010, so this mask sets bits 1, 3, …, 63.
    long odd = 0xAAAA_AAAA_AAAA_AAAAL;
    f first = seeded(7L);
    f second = seeded(7L);
    Random other = new Random(8L);
    for (Field field : FIELDS) {
      // Keeps first's even bits and takes fresh odd bits.
      field.setLong(second, (other.nextLong() & odd) | (field.getLong(first) & ~odd));
    }
    long[] firstAfter = afterRound(first);
    long[] secondAfter = afterRound(second);
    for (int i = 0; i < FIELDS.length; i++) {
      // An even result bit that read any odd input bit would be expected to differ here.
      assertEquals(firstAfter[i] & ~odd, secondAfter[i] & ~odd, FIELDS[i].getName());
    }
  }

  @Test
  void keyAndSubkeyAreNotRead() throws IllegalAccessException {
    // Both states come from seed 3, so any difference could only come from the arrays.
    assertArrayEquals(
        afterRound(seeded(3L)), afterRound(seeded(3L), new byte[] {1, 2, 3}, new byte[] {4}));
  }

  @Test
  void aNullStateIsTakenButTheRoundThrows() {
    h round = new s(null);
    // The constructor accepts null, and the failure shows only when the round runs.
    assertThrows(NullPointerException.class, () -> round.יˆ(null, null));
  }

  @Test
  void fieldsReadOnlyInTheirOwnUpdateCarryAFlipStraightThrough() throws Exception {
    long mask = 0x00F0_0000_0000_0F0FL;
    long[] plain = afterRound(seeded(11L));
    for (String name : new String[] {"ˑˈ", "ﹳʾ", "ʻﹳ", "ˈˑ"}) {
      Field flipped = f.class.getDeclaredField(name);
      f state = seeded(11L);
      flipped.setLong(state, flipped.getLong(state) ^ mask);
      long[] after = afterRound(state);
      for (int i = 0; i < FIELDS.length; i++) {
        // The flipped field must end at plain XOR mask and every other field must stay exactly
        // plain.
        long expected = FIELDS[i].equals(flipped) ? plain[i] ^ mask : plain[i];
        assertEquals(expected, after[i], name + " flipped, " + FIELDS[i].getName());
      }
    }
  }
}

package gw.gtapi.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes random two-word names (an adjective and a noun) for test data.
 */
public class RandomWordPair {

  private static final List<String> ADJECTIVES = List.of("able", "bold", "brave", "bright", "calm", "clever", "eager", "fancy",
      "gentle", "happy", "jolly", "kind", "lively", "lucky", "proud", "quick", "quiet", "shiny", "swift", "witty");
  private static final List<String> NOUNS = List.of("badger", "beacon", "canyon", "comet", "falcon", "forest", "harbor", "island",
      "lantern", "meadow", "otter", "pebble", "raven", "river", "rocket", "summit", "tiger", "valley", "walrus", "willow");

  /**
   * @return String - a random adjective and a random noun, joined by a space.
   */
  public static String get() {
    ThreadLocalRandom random = ThreadLocalRandom.current();
    return ADJECTIVES.get(random.nextInt(ADJECTIVES.size())) + " " + NOUNS.get(random.nextInt(NOUNS.size()));
  }
}

package com.google.thirdparty.publicsuffix;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;

import java.util.Deque;

/**
 * Parser for Public Suffix compressed data.
 */
@GwtCompatible
final class TrieParser {
  /**
   * Joins segments with no separator; any dots come from the encoded data itself.
   */
  private static final Joiner PREFIX_JOINER = Joiner.on("");

  static ImmutableMap<String, PublicSuffixType> parseTrie(CharSequence encoded) {
    ImmutableMap.Builder<String, PublicSuffixType> builder = ImmutableMap.builder();
    int encodedLen = encoded.length();
    int idx = 0;
    // Each top-level node starts with an empty stack, so its entries never inherit another
    // top-level node's prefix.
    while (idx < encodedLen) {
      idx += doParseTrieToBuilder(Queues.newArrayDeque(), encoded, idx, builder);
    }
    // Throws if the data produces the same domain twice.
    return builder.buildOrThrow();
  }

  /**
   * Parses a trie node and returns the number of characters consumed.
   *
   * @param stack The prefixes that preceed the ones represented by this sub-trie.
   */
  private static int doParseTrieToBuilder(
      Deque<CharSequence> stack, CharSequence encoded, int start,
      ImmutableMap.Builder<String, PublicSuffixType> builder) {
    int encodedLen = encoded.length();
    int idx = start;
    // Read all of the characters and save it as a String.
    char c = '\0';
    for (; idx < encodedLen; ++idx) {
      c = encoded.charAt(idx);
      if (c == '&' || c == '?' || c == '!' || c == ':' || c == ',') {
        break;
      }
    }
    // Segments are stored reversed; the deque iterates newest first, so the join puts the deepest
    // segment first.
    stack.push(reverse(encoded.subSequence(start, idx)));

    if (c == '!' || c == '?' || c == ':' || c == ',') {
      // '!' represents an interior node that represents the end of a public suffix.
      // '?' represents a leaf containing a PublicSuffixType without an interior node.
      String domain = PREFIX_JOINER.join(stack);
      // The empty root prefix is never added as a domain.
      if (domain.length() > 0) {
        builder.put(domain, PublicSuffixType.fromCode(c));
      }
    }

    // Skips the terminator character.
    idx++;

    // '?' and ',' end a leaf, so no child nodes follow.
    if (c != '?' && c != ',') {
      while (idx < encodedLen) {
        idx += doParseTrieToBuilder(stack, encoded, idx, builder);

        // A '?' or ',' after a child also closes this node's child list.
        if (encoded.charAt(idx) == '?' || encoded.charAt(idx) == ',') {
          ++idx;
          break;
        }
      }
    }
    stack.pop();
    return idx - start;
  }

  private static CharSequence reverse(CharSequence s) {
    return new StringBuilder(s).reverse();
  }
}

/*
 * Maps a result column name to itself, to upper case or to lower case, with each constant
 * overriding changeCase.
 */
package de.lanritro.integration.adapter.jdbc;

public enum ColumnCase {

  NO_CHANGE {
    @Override
    public String changeCase(String in) {
      return in;
    }
  },
  TO_UPPER {
    @Override
    public String changeCase(String in) {
      return in.toUpperCase();
    }
  },
  TO_LOWER {
    @Override
    public String changeCase(String in) {
      return in.toLowerCase();
    }
  };

  public abstract String changeCase(String in);
}

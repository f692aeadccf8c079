/*
 * Value object with seven public fields describing one connection: its user, connection text,
 * active and open flags, age, borrower and stack trace. Equality compares all seven fields. The
 * hash comes from toString, which prints every field except age. Views that are equal print the
 * same string, so equal views still get equal hash codes.
 */
package com.milavel.cistern;

public class ConnectionView {

  /**
   * Compares the fields pairwise. Because equals is called on this view's user, connection,
   * borrower and stackTrace, all four must be non-null here. A non-ConnectionView argument, null
   * included, gives false.
   */
  public boolean equals(Object obj) {
    boolean isEqual = false;
    ConnectionView otherConnectionView = null;
    if (obj instanceof ConnectionView) {
      otherConnectionView = (ConnectionView) obj;
      isEqual =  user.equals(otherConnectionView.user)
              && connection.equals(otherConnectionView.connection)
              && isActive == otherConnectionView.isActive
              && isOpen == otherConnectionView.isOpen
              && age == otherConnectionView.age
              && borrower.equals(otherConnectionView.borrower)
              && stackTrace.equals(otherConnectionView.stackTrace);
    }
    return isEqual;
  }

  /**
   * Hashes the toString text, so it costs a string build on each call. Views that differ only in
   * age collide, which is allowed because such views are unequal anyway.
   */
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * A null String field is appended as the text null. Age is not printed.
   */
  public String toString() {
    return new StringBuffer()
         .append("user: \"")
         .append(user)
         .append("\" connection: \"")
         .append(connection)
         .append("\" isActive: \"")
         .append(isActive)
         .append("\" isOpen: \"")
         .append(isOpen)
         .append("\" borrower: \"")
         .append(borrower)
         .append("\" stackTrace: \"")
         .append(stackTrace)
         .append("\"")
         .toString();
  }

  // access this member directly
  public String user;

  // access this member directly
  public String connection;

  // access this member directly
  public boolean isActive;

  // access this member directly
  public boolean isOpen;

  // access this member directly
  public long age;

  // access this member directly
  public String borrower;

  // access this member directly
  public String stackTrace;

  /**
   * Fills user and connection with empty strings rather than null, so equals can still call equals
   * on them.
   */
  public ConnectionView(boolean isActive, boolean isOpen, long age, String borrower, String stackTrace) {
    this("" , "", isActive, isOpen, age, borrower, stackTrace);
  }

  public ConnectionView(String user, String connection, boolean isActive, boolean isOpen, long age, String borrower, String stackTrace) {
    this.user = user;
    this.connection = connection;
    this.isActive =  isActive;
    this.isOpen = isOpen;
    this.age = age;
    this.borrower = borrower;
    this.stackTrace = stackTrace;
  }
}

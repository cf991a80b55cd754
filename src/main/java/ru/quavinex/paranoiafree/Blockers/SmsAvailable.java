/*
 * Declares an empty public class that holds no fields or methods.
 */
package ru.quavinex.paranoiafree.Blockers;

public class SmsAvailable {

}

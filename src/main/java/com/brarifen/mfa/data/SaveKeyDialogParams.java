/*
 * Immutable, serializable bundle of one account's settings for the dialog that saves the key. Its
 * fields follow the order and types of AccountDb.update's arguments, leaving out oldAccountName.
 */
package com.brarifen.mfa.data;

import java.io.Serializable;

/**
 * Parameters of an account to be saved by the SaveKeyDialog.
 */
public class SaveKeyDialogParams implements Serializable {
  public final String user;
  /**
   * Held as plain text here and in the serialized form.
   */
  public final String secret;
  /**
   * An enum, so it serializes by its constant name.
   */
  public final AccountDb.OtpType type;
  public final Integer counter;
  public final String mqd;
  public final Integer mdmregstatus;
  public final Integer forbidenremoval;
  public final String algorithm;
  public final Integer digits;
  public final Integer interval;
  public final String accountName;


  public SaveKeyDialogParams(
      String user,
      String secret,
      AccountDb.OtpType type,
      Integer counter,
      String mqd,
      Integer mdmregstatus,
      Integer forbidenremoval,
      String algorithm,
      Integer digits,
      Integer interval,
      String accountName) {
    this.user = user;
    this.secret = secret;
    this.type = type;
    this.counter = counter;
    this.mqd = mqd;
    this.mdmregstatus = mdmregstatus;
    this.forbidenremoval = forbidenremoval;
    this.algorithm = algorithm;
    this.digits = digits;
    this.interval = interval;
    this.accountName = accountName;
  }
}

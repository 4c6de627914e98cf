package de.quavatra.eticketinfo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Transaction is an object to store the name and date/time of one entry in the
 * transaction list.
 */
public class Transaction implements Serializable {
    private String TransactionName;
    private Date datetime;


    /**
     * Instantiates a new Transaction.
     *
     * @param TransactionName name of the transaction
     * @param TransactionDate date of the transaction
     */
    public Transaction(String TransactionName, String TransactionDate) {
        this.TransactionName = TransactionName;
        // The input must match day.month.year hour:minute; the format uses the default locale and
        // time zone.
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            datetime = format.parse(TransactionDate);
        } catch (ParseException e) {
            // On a parse failure datetime stays null and both getters then return an empty string.
            e.printStackTrace();
        }
    }


    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setTransactionName(String name) {
        this.TransactionName = name;
    }

    /**
     * Sets datetime.
     *
     * @param date the date
     */
    public void setDatetime(Date date) {
        // May be set to null, which also makes the getters return an empty string.
        this.datetime = date;
    }


    /**
     * Get name.
     *
     * @return the name
     */
    public String getTransactionName() {
        return TransactionName;
    }

    /**
     * Get transaction time.
     *
     * @return the transaction time
     */
    public String getTransactionTime() {
        try {
            return new SimpleDateFormat("HH:mm").format(datetime);
        } catch (NullPointerException ne) {
            return "";
        }
    }

    /**
     * Get transaction date.
     *
     * @return the transaction date
     */
    public String getTransactionDate() {
        try {
            return new SimpleDateFormat("dd.MM.yyyy").format(datetime);
        } catch (NullPointerException ne) {
            return "";
        }
    }
}

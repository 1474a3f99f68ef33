// Stand-in for the persistence framework's checked exception (com.adventnet.persistence.DataAccessException).
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}

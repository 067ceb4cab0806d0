package obvatia.dal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connections in use as transactions, keyed by connection hash code.
 */
public class ConnectionPoolUtils {

  private static final Map<String, Object> transactions = Collections.synchronizedMap(new LinkedHashMap<>());

  public static void add(String connectionHashCode, Object transaction) {
    transactions.put(connectionHashCode, transaction);
  }

  public static void removeFromTransPool(String connectionHashCode) {
    transactions.remove(connectionHashCode);
  }

  /**
   * @return the count and one line per transaction in use
   */
  public static String showUsedTransactionsAsText() {
    StringBuilder text = new StringBuilder();
    synchronized (transactions) {
      text.append("Transactions in use: ").append(transactions.size());
      for (Object transaction : transactions.values()) {
        text.append("\n").append(transaction);
      }
    }
    return text.toString();
  }
}

/*
 * Builds the display list of a receipt's history: it reads the stored entries for the receipt,
 * resolves each device token to a user name, rewrites descriptions into display text and sorts the
 * result by action time. The entries come from ReceiptHistoryTable and the users from UserDao,
 * both created inside the call.
 */
package com.melrinia.cashdesk.mobile.models;

import android.content.Context;

import app.database2.ReceiptHistoryTable;
import app.database2.UserDao;
import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class History {

  private String description;
  private Long actionTime;
  private String userName;

  private History(String description, Long actionTime, String userName) {
    this.description = description;
    this.actionTime = actionTime;
    this.userName = userName;
  }

  public static List<History> readHistory(String receiptId, Context context) {
    String noUserName = context.getString(ResourceIds.no_user_name);
    String prefixActivity = context.getString(ResourceIds.prefix_activity);

    List<History> historyList = new ArrayList<>();
    List<ReceiptHistory> receiptHistories = new ReceiptHistoryTable().readList(new ReceiptHistoryTable().queryByReceipt(receiptId));
    UserDao userDao = new UserDao();

    // Caches names per device token so each distinct token is looked up once; a token with no
    // matching user gets the no_user_name text.
    Map<String, String> userNames = new HashMap<>();

    //заполняем имена пользователей по токенам
    for (ReceiptHistory receiptHistory : receiptHistories) {
      if (!userNames.containsKey(receiptHistory.getDeviceToken())) {
        User user = userDao.findByDeviceToken(receiptHistory.getDeviceToken());
        String userName = (user == null) ? noUserName : user.getFio();
        userNames.put(receiptHistory.getDeviceToken(), userName);
      }
    }

    for (ReceiptHistory receiptHistory : receiptHistories) {
      //не выводим пустую запись.
      if (receiptHistory.getActionDescription().trim().isEmpty()) {
        continue;
      }

      String actionDescription = receiptHistory.getActionDescription();
      // ERROR entries keep their stored text; others get the activity prefix, joined with a colon
      // for the exact card action text, otherwise with a space and the description lowercased, so
      // "Запись создана" becomes the prefix plus " запись создана".
      if (receiptHistory.getActionType() != ActionType.ERROR.getCode()) {
        if (actionDescription.equals(ActionType.CARD_ACTION.description)) {
          actionDescription = String.format("%s: %s", prefixActivity, actionDescription);
        } else {
          actionDescription = prefixActivity + " " + actionDescription.toLowerCase();
        }
      }

      historyList.add(new History(actionDescription, receiptHistory.getActionTime(), userNames.get(receiptHistory.getDeviceToken())));
    }

    // Sorts oldest first; Long.compare unboxes both times, so every entry needs a non-null action
    // time.
    Collections.sort(historyList, new Comparator<History>() {
      @Override
      public int compare(History lhs, History rhs) {
        return Long.compare(lhs.actionTime, rhs.actionTime);
      }
    });

    return historyList;
  }

  public Long getActionTime() {
    return actionTime;
  }

  public String getDescription() {
    return description;
  }

  public String getUserName() {
    return userName;
  }
}

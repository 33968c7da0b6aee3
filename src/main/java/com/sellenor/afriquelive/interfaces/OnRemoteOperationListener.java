/*
 * Callback contract for the results of remote operations: profiles, public profiles, a user
 * search, topics, pulled comments and a comments response each arrive through their own method.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.UsersRequest;

import java.util.Map;

public interface OnRemoteOperationListener {
    void onGetProfile(Map<?, ?> profiles);
    void onGetPublicProfile(Map<?, ?> publicProfile);
    void onFindUsersProfile(UsersRequest users);
    void onPullTopics(Map<?, ?> topics);
    void onPullComments(Map<?, ?> comments);
    void onCommentsResponse(MessagesResponse comments);
}

/*
 * Implements every OnRemoteOperationListener callback with an empty body, so a subclass can
 * override only the callbacks it needs while the others do nothing.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.UsersRequest;

import java.util.Map;

public class OnRemoteOperationListenerImpl implements OnRemoteOperationListener {

    @Override
    public void onGetProfile(Map<?, ?> profiles) {
    }

    @Override
    public void onGetPublicProfile(Map<?, ?> publicProfile) {

    }

    @Override
    public void onFindUsersProfile(UsersRequest users) {

    }

    @Override
    public void onPullTopics(Map<?, ?> topics) {

    }

    @Override
    public void onPullComments(Map<?, ?> comments) {

    }

    @Override
    public void onCommentsResponse(MessagesResponse comments) {

    }
}

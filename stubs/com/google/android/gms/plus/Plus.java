// Stand-in for Google+ (no registry here serves Play services): the signed-in player's profile is what the
// device's Google account tells.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final PeopleApi PeopleApi = new PeopleApi();

    private Plus() {
    }

    public static final class PeopleApi {
        /**
         * The display name here is the player id.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            String playerId = client.checkConnected();
            return new Person(playerId, playerId);
        }
    }
}

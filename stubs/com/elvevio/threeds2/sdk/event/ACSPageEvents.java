// Stand-in for the 3-D Secure SDK core (not rebuilt): cardholder actions on the ACS page.
package com.elvevio.threeds2.sdk.event;

public enum ACSPageEvents { CHALLENGE_SHOWN, CANCEL_CLICKED }

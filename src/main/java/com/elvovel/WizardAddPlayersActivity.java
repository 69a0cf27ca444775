/*
 * Players step of the profile wizard, opened by WizardAddTeamsActivity with the "wizardProcessOn"
 * and "Facebook new user" extras: AddPlayersActivity's wizard mode, under the name that the teams
 * step, the ad checks and SearchAdapter use for this step.
 */
package com.elvovel;

public class WizardAddPlayersActivity extends AddPlayersActivity {
}

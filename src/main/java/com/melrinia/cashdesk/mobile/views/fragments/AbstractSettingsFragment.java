/*
 * Empty abstract subclass of OfdSettingsFragment that adds no members and overrides nothing.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

public abstract class AbstractSettingsFragment extends OfdSettingsFragment {

}

/*
 * Declares an empty service class that holds no state or behaviour.
 */
package com.obrenor.kingdee.service;

public class KeyStoreService {


}

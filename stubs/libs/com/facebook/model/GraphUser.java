// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): a Graph user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}

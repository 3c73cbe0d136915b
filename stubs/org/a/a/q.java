// Stand-in for the chat library's reconnection manager, which the app loads by name so that its setup
// runs before any connection is made. An in-process connection never drops on an error, so there is
// nothing for it to reconnect.
package org.a.a;

public class q {
}

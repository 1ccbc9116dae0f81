package com.ixtatec.paparazzi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Handles interaction with the back-end in a separate worker thread.
 */
public final class RequestWorker implements Runnable {
	/**
	 * Volatile because the loop and the post-request checks read it without holding the lock.
	 */
	private volatile boolean stopped; // signals that the thread must stop

	// Supported operations:
	private static final Integer OP_LOAD_LIST = new Integer(-1);
	private static final Integer OP_NICKNAME = new Integer(-2);
	private static final Integer OP_UPDATE_NICKNAME = new Integer(-3);
	private static final Integer OP_SELECT_PAGE = new Integer(-4);
	private static final Integer OP_RECOMMEND = new Integer(-5);
	private static final Integer OP_SUBMIT_RESULT = new Integer(-6);
	private static final Integer OP_ACTION = new Integer(-7);

	// Operation queue:
	private Vector opQueue; // contains Integer objects
	private Vector screenQueue; // contains GameScreen objects
	private Vector argQueue; // contains String args (or null if not used)
	private Vector idQueue; // contains Integer, corresponding to unique request ID

	private static int requestCounter = 0; // counter used to generate request IDs

	/**
	 * Creates a new worker that handles interaction with the back-end.
	 */
	public RequestWorker() {
		// Initialize the list of pending requests:
		opQueue = new Vector();
		screenQueue = new Vector();
		argQueue = new Vector();
		idQueue = new Vector();

		// Start the thread:
		stopped = false;
		// Each worker starts its own thread as soon as it is constructed.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Signals the worker thread to stop.
	 */
	public final void stop() {
		stopped = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Requests the list of recommended games from the back-end.
	 * @param s the calling MIDlet screen 
	 */
	public final synchronized void requestRecommend(GameScreen s) {
		opQueue.addElement(OP_RECOMMEND);
		screenQueue.addElement(s);
		argQueue.addElement(null);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Requests the registered nickname of the current user from the back-end.<br>
	 * After execution screen's <code>nickname</code> field will be set.
	 * @param s the calling MIDlet screen 
	 */
	public final synchronized void requestNickname(GameScreen s) {
		opQueue.addElement(OP_NICKNAME);
		screenQueue.addElement(s);
		argQueue.addElement(null);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Sends an action request to the back-end.
	 * @param action the action number
	 * @param args the action argument
	 * @param s the calling MIDlet screen
	 * @return the request ID
	 */
	public final synchronized int requestAction(int action, String args, GameScreen s) {
		opQueue.addElement(OP_ACTION);
		screenQueue.addElement(s);
		// Encoded as "action|args". The worker splits at the first two '|' characters, e.g. action
		// 3 with args "7|x" gives "3|7|x", then opNo 3, opArg "7", metadata "x". A null args
		// becomes the text "null".
		String arg = action + "|" + args;
		argQueue.addElement(arg);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
		// Read while still holding the lock, so the value matches the ID queued just above.
		return requestCounter;
	}

	/**
	 * Submits a request to the back-end.<br>
	 * After execution the screen's 
	 * <code>message</code> field will be set to the server response;
	 * on failure the <code>page</code> field will be set to the result code.
	 * @param score the submitted value
	 * @param metadata a <code>String</code> containing metadata for the submitted value; may be <code>null</code>
	 * @param s the calling MIDlet screen 
	 */
	public final synchronized void requestSubmit(String score, String metadata, GameScreen s) {
		opQueue.addElement(OP_SUBMIT_RESULT);
		screenQueue.addElement(s);
		String arg = score;
		// The worker splits at the last '|', so the score may contain '|' but the metadata may
		// not. For example, "120|lvl2" gives score "120" and metadata "lvl2".
		if (metadata != null)
			arg += "|" + metadata;
		argQueue.addElement(arg);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Requests last game scores for the currently installed game from the back-end.<br>
	 * After execution the screen's 
	 * <code>message</code> field will be set to a formatted message  
	 * and the <code>page</code> field may be set 
	 * to the last score id retrieved.
	 * @param arg not used; the list is always requested from the first score
	 * @param s the requesting <code>GameScreen</code> instance.
	 */
	public final synchronized void requestLoadList(String arg, GameScreen s) {
		opQueue.addElement(OP_LOAD_LIST);
		screenQueue.addElement(s);
		// An empty achievement before '|' and a start offset of 0 after it, in the format the
		// worker parses.
		argQueue.addElement("" + "|" + "0");
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Sets the current page for the last game scores query sent to the back-end.<br>
	 * After execution the screen's <code>page</code> field will be set
	 * to one less than the new page number.
	 * @param page the new page number
	 * @param s the calling MIDlet screen 
	 */
	public final synchronized void requestSelectPage(int page, GameScreen s) {
		opQueue.addElement(OP_SELECT_PAGE);
		screenQueue.addElement(s);
		String arg = Integer.toString(page);
		argQueue.addElement(arg);
		idQueue.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Main run method for this worker.
	 */
	public final void run() {
		Integer op; // current operation to execute
		GameScreen s; // calling screen
		String arg; // operation argument, if applicable (or null)
		int id; // unique ID of the current request
		// One buffer is reused across requests and cleared before each use.
		StringBuffer output = new StringBuffer();
		int result;
		// After each back-end call, stopped is checked again so a request running at stop time
		// does not update the screen.
		while (!stopped) {
			// Take the current request out of the pipeline, waiting while it is empty:
			synchronized (this) {
				while (opQueue.size() == 0) {
					// stop() sets the flag before it takes this lock to notify, so the worker either
					// sees the flag here or is waiting when the notification comes.
					if (stopped)
						return;
					try {
						this.wait();
					} catch (InterruptedException ie) {
					}
				}
				// The four queues are parallel: index i in each belongs to the same request.
				// Entries must be added and removed in all four together, under this lock.
				op = (Integer) opQueue.elementAt(0);
				s = (GameScreen) screenQueue.elementAt(0);
				arg = (String) argQueue.elementAt(0);
				id = ((Integer) idQueue.elementAt(0)).intValue();
				opQueue.removeElementAt(0);
				screenQueue.removeElementAt(0);
				argQueue.removeElementAt(0);
				idQueue.removeElementAt(0);
			}

			// Load scores:
			if (op == OP_LOAD_LIST) {
				prefetchNickname(s);
				// Get offset:
				int separator = arg.indexOf("|");
				String achievement = arg.substring(0, separator);
				int start_from = Integer.parseInt(arg.substring(separator + 1));

				// Execute operation:
				DataInputStream dis = GameUtils.getHighScores(start_from, 10, achievement);

				// Parse out results and set message accordingly:
				if (dis != null) {
					String message;
					GameUtils scores = new GameUtils();
					// A value above -1 means the table was read. The continue after a successful
					// update skips the error state set below.
					if (scores.readEntries(dis) > -1 && !stopped) {
						if (scores.mapHeight > 0) {
							message = "";
							for (int i = 0; i < scores.mapHeight; i++) {
								if (i > 0)
									message += "\n";
								message = message + GameUtils.truncateText(s, s.font, scores.clipX[i] + ". ", scores.labels[i], " - " + scores.clipY[i], 124);
							}
							message += "\n";
							if (scores.mapWidth > 0) {
								s.page = scores.mapWidth;
								message += s.strings[110];
							} else {
								message += s.strings[111];
							}
						} else {
							message = s.strings[84];
						}
						s.message = message;
						s.stateError = s.stateSuccess;
						s.stateRetry = s.stateSuccess;
						s.refresh();
						continue;
					}
				}
				// Error:
				if (!stopped) {
					s.state = 43;
				}
			} else if (op == OP_NICKNAME) {
				output.setLength(0);
				result = GameUtils.lookupUserProp("nickname", output);
				// Check for canceled request:
				if (!stopped) {
					if (result > 0) {
						s.nickname = output.toString();
						s.state = s.stateSuccess;
					} else if (result == -40) {
						s.state = s.stateError;
					} else {
						s.state = s.stateRetry;
					}
				}
			} else if (op == OP_SELECT_PAGE) {
				prefetchNickname(s);
				int page = 0;
				String achievement = null;
				int separator = arg.indexOf("|");
				if (separator != -1) {
					page = Integer.parseInt(arg.substring(0, separator));
					achievement = arg.substring(separator + 1);
				} else {
					page = Integer.parseInt(arg);
				}

				result = GameUtils.rateGame(page, achievement);
				// Check for canceled request:
				if (!stopped) {
					if (result > 0) {
						// Set screen's page number to 1 less than the received value
						s.page = page - 1;
						s.stateError = s.stateSuccess;
						s.stateRetry = s.stateSuccess;
						s.refresh();
					} else {
						s.state = s.stateError;
					}
				}
			} else if (op == OP_RECOMMEND) {
				HttpConnection conn = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;
				Vector recommendations = null;
				prefetchNickname(s);
				try {
					// Open connection:
					conn = GameUtils.openConnection();

					// Open POST request:
					dos = GameUtils.openPostRequest(conn, 1);

					// Write out request string:
					dos.writeUTF("M7RecommendGame");

					// Read response output
					dis = GameUtils.readResponse(conn);
					if (dis.readInt() > 0) {
						int recommendation_count = dis.readInt();
						// A negative count is treated as a malformed response and ends in the
						// catch below.
						if (recommendation_count < 0)
							throw new IOException();
						recommendations = new Vector();
						for (int i = 0; i < recommendation_count; i++) {
							recommendations.addElement(dis.readUTF());
						}
					}
				} catch (Exception e) {
					// Any failure, like a non-positive status, leaves this null, which puts the
					// screen into its error state.
					recommendations = null;
				} finally {
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException ex) {
						}
					}
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException ex) {
						}
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (IOException ex) {
						}
					}
				}

				// Check for canceled request:
				if (!stopped) {
					if (recommendations == null) {
						s.state = s.stateError;
					} else {
						s.setRecommendations(recommendations);
					}
				}
			} else if (op == OP_ACTION) {
				prefetchNickname(s);
				output.setLength(0);
				int idx1 = arg.indexOf("|");
				int idx2 = arg.indexOf("|", idx1 + 1);
				int opNo = Integer.parseInt(arg.substring(0, idx1));
				String metadata = null, opArg = null;
				if (idx2 != -1) {
					opArg = arg.substring(idx1 + 1, idx2);
					metadata = arg.substring(idx2 + 1);
				} else {
					opArg = arg.substring(idx1 + 1);
				}
				result = GameUtils.addHighScore(opNo, opArg, metadata, output);
				// Check for canceled request:
				if (!stopped) {
					if (result >= 0) {
						String message = output.toString();
						if (s.pendingId == -1) {
							s.message = message;
							s.pendingId = -1;
							s.stateError = s.stateSuccess;
							s.stateRetry = s.stateSuccess;
							s.refresh();
						} else {
							s.pendingId = -1;
							s.state = 44;
						}
					} else {
						s.pendingId = s.errorCode;
						s.state = s.stateError;
					}
				}
			} else if (op == OP_SUBMIT_RESULT) {
				int separator = arg.lastIndexOf('|');
				String achievement = arg;
				String metadata = null;
				// A separator at index 0 (an empty score) is not split, so the whole arg stays the
				// achievement.
				if (separator > 0) {
					achievement = arg.substring(0, separator);
					metadata = arg.substring(separator + 1);
				}

				output.setLength(0);
				result = GameUtils.registerUser(achievement, metadata, output);
				// Check for canceled request:
				if (!stopped) {
					String result_str = output.toString();
					if (result > 0) {
						s.message = result_str;
						s.state = s.stateSuccess;
					} else {
						// A zero result also sets isExit. The raw result code is kept in page
						// either way.
						if (result == 0)
							s.isExit = true;
						s.page = result;
						s.message = result_str;
						s.state = s.stateError;
					}
				}
			}
		}
	}

	// Looks up the user's nickname; the result is not used.
	private void prefetchNickname(GameScreen s) {
		StringBuffer output = new StringBuffer();
		int result = GameUtils.lookupUserProp("nickname", output);
		if (!stopped && result > 0) {
			output.toString();
		}
	}
}

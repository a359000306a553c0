package it.uniroma2.isssr.integrazione;

/** Creates an object, reads it back, sends a message and fetches it, printing each answer of the bus. */
public final class Example {

	/**
	 * @param args the bus address, e.g. http://localhost:8080/
	 */
	public static void main(String[] args) throws Exception {
		String bus = args[0];
		System.out.println(new BusMessage(BusMessage.OPERATION_CREATE, "phase1", "{\"objIdLocalToPhase\":\"1\","
				+ "\"typeObj\":\"base64-text\",\"instance\":\"demo\",\"tags\":\"[\\\"doc\\\"]\",\"payload\":\"hello\"}").send(bus));
		System.out.println(new BusMessage(BusMessage.OPERATION_READ, "phase1", "{\"objIdLocalToPhase\":\"1\","
				+ "\"typeObj\":\"base64-text\",\"instance\":\"demo\",\"tags\":\"[]\",\"busVersion\":\"\"}").send(bus));
		System.out.println(new BusMessage(BusMessage.OPERATION_MESSAGE, "phase1", "phase2",
				"{\"subject\":\"ready\",\"body\":\"object 1 is stored\"}").send(bus));
		System.out.println(new BusMessage(BusMessage.OPERATION_GETMESSAGES, "phase1", "phase2", "ready").send(bus));
	}
}

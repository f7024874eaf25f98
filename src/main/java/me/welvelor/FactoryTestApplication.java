/*
 * Boots the Spring application and, once the context is ready, starts the MINA server on a thread
 * of its own. The public static fields hold the single shared test state that controllers read and
 * replace between requests.
 */
package me.welvelor;

import me.welvelor.domain.FactoryInfo;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.domain.gateway.GatewayTestInfo;
import me.welvelor.server.MinaTimeServer;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FactoryTestApplication implements CommandLineRunner{
	public static ServiceStatus serviceStatus =  new ServiceStatus();
	/**
	 * Volatile, so a change to this flag made by one request thread is seen by every other thread
	 * that reads it.
	 */
	public static  volatile boolean isServiceWork = false;
	public static FactoryInfo factoryInfo = new FactoryInfo();
	public static GatewayTestInfo gatewayTestInfo =  new GatewayTestInfo();
	public static Long OID;
	public static IoSession session;

	@Autowired
	private MinaTimeServer minaTimeServer;
	public static void main(String[] args) {
		SpringApplication.run(FactoryTestApplication.class, args);
	}

	@Override
	public void run(String... strings) throws Exception {
		System.out.println("server start: " + System.nanoTime());
		new Thread(minaTimeServer).start();
	}
}

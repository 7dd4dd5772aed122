package com.cj.eval;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**************************************************************************
* Starts embedded Tomcat 9 with a folder as the root web application, so
* that its pages can use the eval tags. Tomcat finds the descriptor,
* META-INF/eval.tld, on the class path.
* usage: Launcher [port]   serves example/ on port 8080 by default
**************************************************************************/
public class Launcher {

/**************************************************************************
* start Tomcat on a folder and a port (0: any free port)
* //func start [public]
* //parm  webDir the root of the web application
* //parm  port   the HTTP port
**************************************************************************/
    public static Tomcat start(File webDir, int port) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat." + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", webDir.getAbsolutePath());
        // under exec:java Tomcat's own classes are only in this class loader
        context.setParentClassLoader(Launcher.class.getClassLoader());
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = start(new File("example"), port);
        System.out.println("The example is at http://localhost:" + port + "/");
        tomcat.getServer().await();
    }
}

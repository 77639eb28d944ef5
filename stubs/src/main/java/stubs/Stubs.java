package stubs;

/**
 * Starts the stand-ins of this folder: the Docker Engine on 127.0.0.1:2345 and the evaluation
 * service of the container on 127.0.0.1:8081, which sends its messages to the self-test service's
 * message port (argument 1, default 8082). Stand-ins only: neither runs a real container.
 */
public class Stubs {

    public static void start(int messagePort) throws Exception {
        DockerEngineStub docker = new DockerEngineStub();
        docker.start(2345);
        new EvaluationServiceStub(docker, messagePort).start(8081);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("Docker Engine stand-in on 127.0.0.1:2345, evaluation service stand-in on 127.0.0.1:8081");
    }
}

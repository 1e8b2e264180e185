// Stand-in for the host model compiler's API (not part of this project): a model, built in code.
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Model {
	private final List<Entity> entities = new ArrayList<Entity>();
	private final HashMap<String, Service> services = new HashMap<String, Service>();

	public <E extends Entity> E addEntity(E entity) {
		this.entities.add(entity);
		return entity;
	}

	public Service addService(Service service) {
		this.services.put(service.getName(), service);
		return service;
	}

	public List<Entity> getEntities() {
		return this.entities;
	}

	public Service getService(String name) {
		return this.services.get(name);
	}
}

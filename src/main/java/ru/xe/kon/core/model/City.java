package ru.xe.kon.core.model;

/**
 * Город (и страна, см. Country): идентификатор на сервере и название.
 */
public class City {
	private int id;
	private String name;

	/**
	 * Leaves id at 0 and name at null.
	 */
	public City() {
	}

	public City(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

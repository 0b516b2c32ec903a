create table sec_function (
	id number(10) not null,
	name varchar2(100) not null,
	rank number(10),
	application varchar2(100) not null,
	primary key (id, application)
);

create table sec_role (
	id number(10) not null,
	name varchar2(100) not null,
	description varchar2(400),
	rank number(10),
	application varchar2(100) not null,
	primary key (id)
);

create table sec_role_function (
	role_id number(10) not null,
	function_id number(10) not null,
	application varchar2(100) not null,
	primary key (role_id, function_id, application)
);

create table sec_acl (
	resource_id varchar2(100) not null,
	role_id number(10) not null,
	user_id number(19) not null,
	application varchar2(100) not null,
	primary key (resource_id, role_id, user_id, application)
);

create sequence seq_sec_role;
